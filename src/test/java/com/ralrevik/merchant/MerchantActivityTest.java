/*
 * Robolectric checks of the merchant client, reached by signing in as sh001, or as admin when
 * work_mode_key is 3. They cover the profile page and switching to the other two clients, which
 * only admin is offered. Logout is covered in three cases: the server accepts, a local HttpServer
 * answers with another code, and the server is stopped. clickRow and hasText find rows by visible
 * text anywhere in the decor view. logout confirms the dialog and checks the return to
 * LoginActivity with the token emptied.
 */
package com.ralrevik.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.ralrevik.AppBase;
import com.ralrevik.ContainerActivity;
import com.ralrevik.LoginActivity;
import com.ralrevik.construction.ConstructionActivity;
import com.ralrevik.patrol.PatrolActivity;
import com.ralrevik.testing.StandIn;
import com.ralrevik.testing.Ui;
import com.ralrevik.utils.Constants;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class MerchantActivityTest {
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
    public void profileShowsTheMerchantsData() {
        MerchantActivity merchant = (MerchantActivity) Ui.signIn("sh001", "123456");
        // Rows are found by their title text, and the click goes to the title's parent, the
        // clickable row.
        clickRow(merchant, "个人资料");

        Intent next = shadowOf(merchant).getNextStartedActivity();
        ContainerActivity profile = Ui.startFrom(next);
        // The title is set when the page opens, while the merchant's name appears only after
        // loading, hence the wait.
        assertEquals("个人资料", profile.getTitle().toString());
        Ui.waitUntil(() -> hasText(profile, "王商户"));
        for (String value : new String[]{"sh001", "13800000003", "中山路"}) {
            assertTrue(value, hasText(profile, value));
        }
    }

    @Test
    public void onlySuperManagerSwitchesToOtherClients() {
        Activity plain = Ui.signIn("sh001", "123456");
        // A plain merchant account gets neither switch row.
        assertTrue(!hasText(plain, "巡检客户端") && !hasText(plain, "施工客户端"));

        AppBase.getInstance().getAppDatabase().edit().putInt("work_mode_key", 3).apply();
        MerchantActivity merchant = (MerchantActivity) Ui.signIn("admin", "123456");
        clickRow(merchant, "巡检客户端");
        // Both intents are collected before either is started; the merchant activity is already
        // finishing after the first switch, yet the second row still starts its client.
        Intent toPatrol = shadowOf(merchant).getNextStartedActivity();
        assertTrue(merchant.isFinishing());
        clickRow(merchant, "施工客户端");
        Intent toConstruction = shadowOf(merchant).getNextStartedActivity();

        // Reading the stored mode after each start shows it follows the client opened last: 4
        // after construction, then 1 after patrol.
        assertTrue(Ui.startFrom(toConstruction) instanceof ConstructionActivity);
        assertEquals(4, AppBase.getInstance().getAppDatabase().getInt("work_mode_key", 0));
        assertTrue(Ui.startFrom(toPatrol) instanceof PatrolActivity);
        assertEquals(1, AppBase.getInstance().getAppDatabase().getInt("work_mode_key", 0));
    }

    @Test
    public void logoutReturnsToSignInAlsoWhenRefusedOrUnreachable() throws Exception {
        // 服务器接受：令牌随之作废
        MerchantActivity merchant = (MerchantActivity) Ui.signIn("sh001", "123456");
        // The token is copied before logout empties it, so the server can be asked afterwards how
        // it treats the old token.
        String token = AppBase.getInstance().getAccount().getToken();
        logout(merchant);
        String reply = new OkHttpClient().newCall(new Request.Builder().url(mServer + "/apimerchant-app/merchantApp/getUser")
                .header("Authorization", token).build()).execute().body().string();
        assertTrue(reply, reply.contains("\"600\""));

        // 服务器拒绝（非 "600"）：显示它的消息
        merchant = (MerchantActivity) Ui.signIn("sh001", "123456");
        // Port 0 lets the system pick a free loopback port. Every path gets the same JSON reply
        // with code 500, so the logout request is refused whatever its URL.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/", ex -> {
            byte[] body = "{\"code\":\"500\",\"msg\":\"退出失败，请稍后再试\",\"data\":null}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        refusing.start();
        // Pointing TEST_SERVER_KEY at this server sends the app's next request there; Ui.useServer
        // restores the real address afterwards.
        AppBase.getInstance().getAppDatabase().edit()
                .putString(Constants.TEST_SERVER_KEY, "http://127.0.0.1:" + refusing.getAddress().getPort()).apply();
        logout(merchant);
        // Stopping right after logout is enough because logout waits until LoginActivity has been
        // started, which happens after the reply is handled.
        refusing.stop(0);
        assertEquals("退出失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        Ui.useServer(mServer);

        // 连不上服务器
        merchant = (MerchantActivity) Ui.signIn("sh001", "123456");
        // With the server stopped the request cannot connect; the app still returns to sign-in and
        // shows a toast starting with Error Code.
        StandIn.stop();
        logout(merchant);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error Code"));
    }

    // 退出并确认：回到登录界面，令牌已清除
    private static void logout(MerchantActivity merchant) {
        clickRow(merchant, "退出登录");
        Ui.click(Ui.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Waits because the logout request is answered asynchronously, and LoginActivity is
        // started only after its reply or failure is handled.
        Ui.waitUntil(() -> shadowOf(merchant).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(merchant).getNextStartedActivity().getComponent().getClassName());
        assertTrue(merchant.isFinishing());
        assertEquals("", AppBase.getInstance().getAccount().getToken());
    }

    /**
     * Assumes the title is on screen, since get(0) throws otherwise. The parent is clicked because
     * the text view itself is not the clickable row.
     */
    private static void clickRow(Activity activity, String title) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
    }

    private static boolean hasText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText searches only visible views and matches substrings ignoring case, so
        // hidden switch rows do not count.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
