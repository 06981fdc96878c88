/*
 * Robolectric checks of the sign-in screen. setUp takes the server base URL that StandIn.start
 * returns and passes it to Ui.useServer, and tearDown calls StandIn.stop, so each test has its own
 * start and stop. The tests cover which client each account reaches and how work_mode_key steers
 * the admin account. They also cover saved credentials refilling the form and gating the button,
 * and a refused password showing the server's message. The last two show a server address entered
 * from the menu being used for the next sign-in, and a refused permission showing a dialog.
 */
package com.ralrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.ralrevik.construction.ConstructionActivity;
import com.ralrevik.merchant.MerchantActivity;
import com.ralrevik.patrol.PatrolActivity;
import com.ralrevik.testing.StandIn;
import com.ralrevik.testing.Ui;
import com.ralrevik.utils.Constants;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Base URL from StandIn.start, kept so a test can type it into the server-address dialog.
     */
    private String mServer;

    @Before
    public void setUp() throws Exception {
        mServer = StandIn.start();
        Ui.useServer(mServer);
    }

    @After
    public void tearDown() throws Exception {
        StandIn.stop();
    }

    @Test
    public void eachAccountTypeLandsInItsClient() {
        assertTrue(Ui.signIn("xj001", "123456") instanceof PatrolActivity);
        assertTrue(Ui.signIn("sh001", "123456") instanceof MerchantActivity);
        assertTrue(Ui.signIn("sg001", "123456") instanceof ConstructionActivity);
    }

    @Test
    public void superManagerLandsInLastSavedMode() {
        // With no work_mode_key written by this test, admin lands in the patrol client.
        assertTrue(Ui.signIn("admin", "123456") instanceof PatrolActivity);

        // The assertions pair value 3 with the merchant client and value 4 with the construction
        // client.
        AppBase.getInstance().getAppDatabase().edit().putInt("work_mode_key", 3).apply();
        assertTrue(Ui.signIn("admin", "123456") instanceof MerchantActivity);

        AppBase.getInstance().getAppDatabase().edit().putInt("work_mode_key", 4).apply();
        assertTrue(Ui.signIn("admin", "123456") instanceof ConstructionActivity);
    }

    @Test
    public void savedCredentialsAreFilledAndButtonNeedsBothFields() {
        // A successful sign-in stores the name and password, and a newly built LoginActivity shows
        // them in its two fields.
        Ui.signIn("xj002", "123456");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText name = login.findViewById(R.id.login_user_phone);
        EditText password = login.findViewById(R.id.login_user_password);
        assertEquals("xj002", name.getText().toString());
        assertEquals("123456", password.getText().toString());
        assertTrue(login.findViewById(R.id.login_sign_in_button).isEnabled());

        // The button is enabled only while both fields hold text: clearing the password disables
        // it, and a one-character password with an empty name keeps it disabled.
        password.setText("");
        assertFalse(login.findViewById(R.id.login_sign_in_button).isEnabled());
        name.setText("");
        password.setText("1");
        assertFalse(login.findViewById(R.id.login_sign_in_button).isEnabled());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user_phone)).setText("xj001");
        ((EditText) login.findViewById(R.id.login_user_password)).setText("654321");
        // The password does not match, so the server's message appears in a dialog and no next
        // activity is started.
        login.findViewById(R.id.login_sign_in_button).performClick();

        assertEquals("用户名或密码错误", Ui.awaitDialogMessage());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void serverAddressFromMenuIsUsedForNextSignIn() {
        // A preset address on port 9 lets the check tell the dialog's prefilled text apart from
        // the address typed in next.
        AppBase.getInstance().getAppDatabase().edit().putString(Constants.TEST_SERVER_KEY, "http://127.0.0.1:9").apply();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        shadowOf(login).clickMenuItem(R.id.set_server);
        AlertDialog dialog = Ui.latestDialog();
        EditText input = dialog.findViewById(android.R.id.edit);
        assertEquals("http://127.0.0.1:9", input.getText().toString());
        input.setText(mServer);
        Ui.click(dialog, AlertDialog.BUTTON_POSITIVE);

        // Confirming the dialog makes Constants.BASE_URL_PATROL return the entered address with
        // /api appended, and the next sign-in reaches that server.
        assertEquals(mServer + "/api", Constants.BASE_URL_PATROL());
        assertTrue(Ui.signIn("xj001", "123456") instanceof PatrolActivity);
    }

    @Test
    public void refusedPermissionShowsItsMessage() {
        // Denying everything in Constants.ALL_PERMISSIONS makes the new LoginActivity request
        // them. The test answers the last request with PERMISSION_DENIED, building one result for
        // each requested permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Constants.ALL_PERMISSIONS);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        assertEquals("请授权相关权限后使用。", Ui.awaitDialogMessage());
    }
}
