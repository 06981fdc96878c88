/*
 * Robolectric checks of the construction client reached by signing in as sg001. They cover berth
 * search by number and by device IMEI, opening a berth's detail page, and creating berths through
 * AddParkSpaceActivity. openAddBerth walks through the menu, the park choice and a simulated GPS
 * fix to reach a filled-in add form. submit, post and berth then verify the outcome on screen and
 * also by asking the server directly with the signed-in account's token. findText and hasText
 * search the whole decor view and drop EditText matches, so the typed query never counts as a
 * result.
 */
package com.ralrevik.construction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralrevik.AppBase;
import com.ralrevik.ContainerActivity;
import com.ralrevik.R;
import com.ralrevik.construction.fragments.AddParkSpaceActivity;
import com.ralrevik.construction.fragments.SpaceDetailFragment;
import com.ralrevik.testing.StandIn;
import com.ralrevik.testing.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class ConstructionActivityTest {
    /**
     * Server base URL from StandIn.start; post builds its request URLs from it.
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
    public void searchesBerthsByNumberAndByDevice() {
        ConstructionActivity activity = (ConstructionActivity) Ui.signIn("sg001", "123456");
        // The lowercase query a00 is expected to list A001 through A009 but no B berths, so number
        // search ignores case.
        search(activity, "a00");
        Ui.waitUntil(() -> hasText(activity, "A009"));
        assertTrue(hasText(activity, "A001") && hasText(activity, "地磁") && !hasText(activity, "B00"));

        // Clicking the device-type control switches the search to IMEI, so the same input now
        // takes a 15-digit device number.
        activity.findViewById(R.id.construction_search_device_type).performClick();
        search(activity, "861234500000201");
        Ui.waitUntil(() -> hasText(activity, "B001"));
        assertTrue(hasText(activity, "视频桩") && !hasText(activity, "A001"));

        // 空搜索由界面拒绝，无结果给出提示
        search(activity, "");
        assertEquals("搜索内容不能为空", Ui.awaitDialogMessage());
        Ui.latestDialog().dismiss();
        search(activity, "999999");
        Ui.waitUntil(() -> "没有查询到结果".equals(ShadowToast.getTextOfLatestToast()));
        // A search without results also clears the list left by the previous search, so B001 is
        // gone.
        assertFalse(hasText(activity, "B001"));
    }

    @Test
    public void opensBerthDetail() {
        ConstructionActivity activity = (ConstructionActivity) Ui.signIn("sg001", "123456");
        search(activity, "A009");
        Ui.waitUntil(() -> hasText(activity, "A009"));
        ((View) findText(activity, "A009").getParent()).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        // The detail opens in ContainerActivity, which receives the fragment class name as the
        // FragmentClass extra.
        assertEquals(SpaceDetailFragment.class.getName(), next.getStringExtra("FragmentClass"));
        ContainerActivity detail = Ui.startFrom(next);
        // Waits for the device IMEI because the detail fields are filled in only after the server
        // reply arrives.
        Ui.waitUntil(() -> hasText(detail, "861234500000109"));
        for (String value : new String[]{"A009", "中山路", "右侧正向", "117.4905", "27.34026", "离线"}) {
            assertTrue(value, hasText(detail, value));
        }
    }

    @Test
    public void addsBerthAtMapPinAndItShowsInPatrolGrid() throws Exception {
        // 小数点是逗号的语言下，经纬度仍用点写
        Locale.setDefault(Locale.GERMANY);
        // Park 0 is the one with id 101. The map fix 117.4911 must appear with six decimals and a
        // dot, as 117.491100, even under the German locale.
        AddParkSpaceActivity add = openAddBerth(0);
        assertEquals("117.491100", text(add, R.id.create_park_space_longitude));

        // Submits from the menu; the positive button of the success dialog closes the add screen.
        shadowOf(add).clickMenuItem(R.id.create_park_space_add);
        assertEquals("泊位创建成功！", Ui.awaitDialogMessage());
        Ui.click(Ui.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());

        // A direct server request for park 101's grid now returns 11 spaces, including the new
        // A011.
        JSONArray grid = post("/api/app/appParking/getSpacesByParkingId", "parkingId", "101").optJSONObject("data").optJSONArray("space");
        assertEquals(11, grid.length());
        assertTrue(grid.toString(), grid.toString().contains("A011"));
    }

    @Test
    public void deviceIsBoundOnlyWithImeiAndDirection() throws Exception {
        AddParkSpaceActivity add = openAddBerth(1);
        EditText imei = add.findViewById(R.id.create_park_space_imei);
        Spinner direction = add.findViewById(R.id.create_park_space_direction_spinner);
        // The spinner offers no direction plus four sides; positions 2 and 4 are used below.
        assertEquals(Arrays.asList("无", "左侧正向", "左侧反向", "右侧正向", "右侧反向"), items(direction));

        // 只有 IMEI 或只有方向：界面拒绝
        imei.setText("861234500000901");
        assertEquals("请完善绑定设备信息！", submit(add));
        imei.setText("");
        // Position 2 is the third item, chosen without an IMEI to hit the form's completeness
        // check.
        direction.setSelection(2);
        assertEquals("请完善绑定设备信息！", submit(add));

        // 手输 IMEI 加方向
        imei.setText("861234500000901");
        assertEquals("泊位创建成功！", submit(add));

        // 扫码得到 IMEI
        findText(add, "扫码").performClick();
        Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals("com.king.zxing.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "861234500000902"));
        assertEquals("861234500000902", imei.getText().toString());
        // Position 4 is the last item in the list.
        direction.setSelection(4);
        assertEquals("泊位创建成功！", submit(add));

        JSONObject b010 = berth("B010"), b011 = berth("B011");
        assertEquals("861234500000901", b010.optString("imei"));
        // The stored direction codes differ from spinner positions: position 2 is saved as 12 and
        // position 4 as 22.
        assertEquals(12, b010.optInt("direction"));
        assertEquals("861234500000902", b011.optString("imei"));
        assertEquals(22, b011.optInt("direction"));

        // 已绑定的设备由服务器拒绝；经纬度为空由界面拒绝
        assertEquals("创建失败\n该设备已绑定泊位B011", submit(add));
        ((EditText) add.findViewById(R.id.create_park_space_latitude)).setText("");
        assertEquals("经纬度不能为空!", submit(add));
        // Counting B berths on the server checks that the refused submissions added nothing beyond
        // B010 and B011.
        assertEquals(11, post("/apiapp/berth/listTruckSpace", "truckSpaceName", "B").optJSONObject("data").optJSONArray("list").length());
    }

    // 施工账号从菜单新增泊位，选第 park 个路段；地图定位到 (117.4911, 27.3411) 后返回新增界面
    private AddParkSpaceActivity openAddBerth(int park) {
        ConstructionActivity activity = (ConstructionActivity) Ui.signIn("sg001", "123456");
        // The menu item loads the parks into a list dialog; waiting until it is showing covers the
        // network delay.
        shadowOf(activity).clickMenuItem(R.id.construction_add_park_space);
        Ui.waitUntil(() -> Ui.latestDialog() != null && Ui.latestDialog().isShowing());
        assertEquals(Arrays.asList("中山路", "人民路"), Arrays.asList(shadowOf(Ui.latestDialog()).getItems()));
        shadowOf(Ui.latestDialog()).clickOnItem(park);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Item 0 maps to park 101 and item 1 to park 102, passed on as key_ParkID.
        assertEquals(park == 0 ? "101" : "102", next.getStringExtra("key_ParkID"));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(117.4911);
        location.setLatitude(27.3411);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The fix is simulated before AddParkSpaceActivity starts; waiting for latitude 27.341100
        // confirms that the form picked it up.
        shadowOf(manager).simulateLocation(location);
        AddParkSpaceActivity add = Ui.startFrom(next);
        Ui.waitUntil(() -> text(add, R.id.create_park_space_latitude).equals("27.341100"));
        return add;
    }

    // 提交，返回随之出现的对话框消息
    private static String submit(AddParkSpaceActivity add) {
        // Dismisses any earlier dialog so the next dialog found belongs to this submission.
        if (Ui.latestDialog() != null) Ui.latestDialog().dismiss();
        shadowOf(add).clickMenuItem(R.id.create_park_space_add);
        return Ui.awaitDialogMessage();
    }

    // 搜索到的泊位的详情（应用的泊位详情页读的字段）
    private JSONObject berth(String name) throws Exception {
        // Uses the first search hit's id to fetch its details. If the name matches no berth,
        // optJSONObject(0) yields null and this line throws.
        String id = post("/apiapp/berth/listTruckSpace", "truckSpaceName", name).optJSONObject("data").optJSONArray("list").optJSONObject(0).optString("id");
        return post("/apiapp/berth/berthDetails", "id", id).optJSONObject("data");
    }

    // 以当前账号直接问替身后台
    private JSONObject post(String path, String key, String value) throws Exception {
        // The Authorization header carries the token of the account Ui.signIn left in AppBase, so
        // the request sees the same data as the app.
        Request request = new Request.Builder().url(mServer + path)
                .header("Authorization", AppBase.getInstance().getAccount().getToken())
                .post(new FormBody.Builder().add(key, value).build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    private static void search(Activity activity, String content) {
        ((EditText) activity.findViewById(R.id.construction_search_input)).setText(content);
        activity.findViewById(R.id.construction_search_btn).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static ArrayList<String> items(Spinner spinner) {
        ArrayList<String> list = new ArrayList<>();
        // Reads every adapter item so the whole list of choices is checked, not only the selected
        // one.
        for (int i = 0; i < spinner.getCount(); i++) list.add(spinner.getItemAtPosition(i).toString());
        return list;
    }

    private static View findText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the query, ignoring case, so
        // searching for B00 also catches B001.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // 搜索框里的字不算
        found.removeIf(v -> v instanceof EditText);
        // Returns null when no view outside an input field shows the text.
        return found.isEmpty() ? null : found.get(0);
    }

    private static boolean hasText(Activity activity, String text) {
        return findText(activity, text) != null;
    }
}
