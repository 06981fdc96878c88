/*
 * Robolectric checks of the patrol client's My tab, reached through openMyTab, which stores park
 * 101, signs in and selects the tab. Rows in the tab's BaseDataFragment list are located by title
 * with rowOf and rowView and opened with openRow. shown flattens their rendered text into a
 * pipe-separated string that the assertions compare. call posts to the server directly with the
 * signed-in token to change server state between app actions. reports counts log lines under tag
 * xy to tell whether location reports keep arriving after clock-in and stop after clock-out.
 */
package com.ralrevik.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralrevik.AppBase;
import com.ralrevik.ContainerActivity;
import com.ralrevik.LoginActivity;
import com.ralrevik.R;
import com.ralrevik.patrol.PatrolActivity;
import com.ralrevik.base.BaseDataFragment;
import com.ralrevik.base.RecyclerItemObject;
import com.ralrevik.construction.ConstructionActivity;
import com.ralrevik.merchant.MerchantActivity;
import com.ralrevik.patrol.datamanager.ArrearsDataManager;
import com.ralrevik.patrol.datamanager.DeviceWarningManager;
import com.ralrevik.patrol.datamanager.OrderWarningManager;
import com.ralrevik.patrol.stuff.ClockInUtils;
import com.ralrevik.patrol.tabfragment.TabMyView;
import com.ralrevik.testing.StandIn;
import com.ralrevik.testing.Ui;
import com.ralrevik.utils.Constants;

import java.time.Duration;
import java.util.Arrays;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PatrolMyTabTest {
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

    /** 登录后点“我的”页签 */
    private static TabMyView openMyTab(String user) {
        // 已选过路段：否则宫格先打开路段列表，未答复的 startActivityForResult 会截走之后的权限结果
        AppBase.getInstance().getAppDatabase().edit().putString("key_ParkID", "101").apply();
        FragmentActivity patrol = (FragmentActivity) Ui.signIn(user, "123456");
        // Settling lets the tab's fragment transaction commit, so findFragmentByTag with tag my
        // returns it.
        patrol.findViewById(R.id.patrol_tab_my).performClick();
        Ui.settle();
        TabMyView tab = (TabMyView) patrol.getSupportFragmentManager().findFragmentByTag("my");
        assertTrue(tab.isVisible());
        return tab;
    }

    private static int rowOf(BaseDataFragment list, String title) {
        // Linear scan over the fragment's data list. -1 means the account does not get that row,
        // which some tests assert.
        for (int i = 0; i < list.dataList().size(); i++) {
            if (title.equals(((RecyclerItemObject) list.dataList().get(i)).title)) return i;
        }
        return -1;
    }

    /** 行的视图（先滚到该行） */
    private static View rowView(BaseDataFragment list, String title) {
        int position = rowOf(list, title);
        // A RecyclerView creates holders only for laid-out positions. Scrolling and idling the
        // main looper lays the row out, so findViewHolderForAdapterPosition does not return null.
        list.getRecyclerView().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getRecyclerView().findViewHolderForAdapterPosition(position).itemView;
    }

    /** 点一行，按它启动的 Intent 打开页面，返回其中的 Fragment */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T openRow(TabMyView tab, String title) {
        rowView(tab, title).performClick();
        // getNextStartedActivity consumes the recorded intent, so each openRow call reads the
        // intent its own click started.
        Intent next = shadowOf(tab.getActivity()).getNextStartedActivity();
        ContainerActivity page = Ui.startFrom(next);
        // The page hosts its fragment in container_fragment_layout; the cast to T is unchecked, so
        // a wrong type fails at the caller.
        return (T) page.getSupportFragmentManager().findFragmentById(R.id.container_fragment_layout);
    }

    /** 列表中显示出的全部文字 */
    private static String shown(View view) {
        // Each non-empty TextView adds its text and a pipe, depth-first in child order, while
        // empty TextViews and other leaf views add nothing. For example, a row with a title, the
        // value V.20221206 and an arrow gives 版本号|V.20221206|›|.
        if (view instanceof TextView) return ((TextView) view).length() > 0 ? ((TextView) view).getText() + "|" : "";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    private JSONObject call(String path, RequestBody body) throws Exception {
        // Paths are relative to /api on the same server. The token is read at call time, so it
        // belongs to the latest sign-in.
        Request request = new Request.Builder().url(mServer + "/api" + path)
                .header("Authorization", AppBase.getInstance().getAccount().getToken()).post(body).build();
        // try-with-resources closes the response once its body has been read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    @Test
    public void myReportsListOnlyTheOfficersOwn() {
        BaseDataFragment reports = openRow(openMyTab("xj001"), "我的上报");
        // xj001's list must hold exactly three entries and must not contain the report text
        // checked last.
        Ui.waitUntil(() -> reports.dataList().size() == 3);
        String text = shown(reports.getRecyclerView());
        assertTrue(text, text.contains("无牌|待处理|无牌车辆占用泊位"));
        assertTrue(text, text.contains("闽H77777|处理中|"));
        assertTrue(text, text.contains("闽H23456|已处理|"));
        assertFalse(text, text.contains("车辆压线停放"));
    }

    @Test
    public void statisticsChangeAfterCreatingAnOrder() throws Exception {
        TabMyView tab = openMyTab("xj001");
        BaseDataFragment stats = openRow(tab, "我的统计");
        Ui.waitUntil(() -> stats.dataList().size() == 4);
        // Four counters, each rendered as label, value and arrow; the expected values come from
        // the server's data for xj001.
        assertEquals("建单数|2|›|结束订单数|4|›|收费金额（元）|26.00|›|催缴次数|0|›|", shown(stats.getRecyclerView()));

        String time = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(System.currentTimeMillis() - 60_000));
        // Creates one order on the server with a three-byte JPEG as the photo, so the order count
        // should rise from 2 to 3.
        JSONObject created = call("/app/appOperate/enterOrExit", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("plate", "闽H55555").addFormDataPart("space", "A007").addFormDataPart("time", time)
                .addFormDataPart("file", "in.jpg", RequestBody.create(new byte[]{1, 2, 3}, MediaType.get("image/jpeg"))).build());
        assertEquals("200", created.optString("code"));

        // Opens the statistics page again so its figures are loaded after the order exists.
        BaseDataFragment again = openRow(tab, "我的统计");
        Ui.waitUntil(() -> again.dataList().size() == 4);
        assertTrue(shown(again.getRecyclerView()).startsWith("建单数|3|"));
    }

    @Test
    public void dispatchBadgeCountsUnhandledRecords() {
        TabMyView tab = openMyTab("xj001");
        // The badge shows 2, the number of records marked unhandled among the three listed below.
        Ui.waitUntil(() -> shown(rowView(tab, "派遣记录")).equals("派遣记录|2|›|"));

        BaseDataFragment records = openRow(tab, "派遣记录");
        Ui.waitUntil(() -> records.dataList().size() == 3);
        String text = shown(records.getRecyclerView());
        assertTrue(text, text.contains("A002  闽H23456|未处理|欠费车辆入场，请及时催缴|"));
        assertTrue(text, text.contains("B001  闽H45678|未处理|"));
        assertTrue(text, text.contains("A005  闽H34567|已处理|"));
    }

    @Test
    public void rowsFollowTheAccountAndShowTheVersion() {
        TabMyView tab = openMyTab("xj002");
        // xj002 lacks these rows; xj001 gets the first two and admin the third in other tests.
        assertEquals(-1, rowOf(tab, "派遣记录"));
        assertEquals(-1, rowOf(tab, "团队成员"));
        assertEquals(-1, rowOf(tab, "商户客户端"));
        // The header text comes before the list: name, ID, the clock-in button label, then the
        // first row.
        assertTrue(shown(tab.getView()).startsWith("巡查员：李巡检|ID：1002|签到|我的上报|"));
        assertEquals("版本号|V.20221206|›|", shown(rowView(tab, "版本号")));
    }

    @Test
    public void teamMembersOfTheStoredPark() {
        // Team members are fetched for the park stored under key_ParkID, here 101.
        AppBase.getInstance().getAppDatabase().edit().putString("key_ParkID", "101").apply();
        BaseDataFragment members = openRow(openMyTab("xj001"), "团队成员");
        Ui.waitUntil(() -> members.dataList().size() == 2);
        String text = shown(members.getRecyclerView());
        assertTrue(text, text.contains("张巡检|未签到|13800000001|xj001|"));
        assertTrue(text, text.contains("李巡检|未签到|13800000002|xj002|"));
    }

    @Test
    public void plateIsCheckedAddedAsMemberAndItsPaymentConfirmed() {
        Fragment form = openRow(openMyTab("xj001"), "加会员及缴费确认");
        View view = form.getView();
        TextView result = view.findViewById(R.id.add_user_result_label);
        view.findViewById(R.id.add_user_check_btn).performClick();
        // An empty plate is rejected in a dialog, which is dismissed so the next
        // awaitDialogMessage sees a new one.
        assertEquals("请输入车牌号", Ui.awaitDialogMessage());
        Ui.latestDialog().dismiss();

        ((EditText) view.findViewById(R.id.add_user_plate_input)).setText("闽H23456");
        view.findViewById(R.id.add_user_check_btn).performClick();
        // Each button rewrites the same label. The sequence traces 10.00 owed over 2 orders as a
        // non-member, then membership added, then payment bringing it to 0.00 over 0 orders.
        Ui.waitUntil(() -> result.getText().toString().equals("闽H23456：非会员，待缴 10.00 元（2 笔）"));
        view.findViewById(R.id.add_user_member_btn).performClick();
        Ui.waitUntil(() -> result.getText().toString().equals("闽H23456：会员，待缴 10.00 元（2 笔）"));
        view.findViewById(R.id.add_user_pay_btn).performClick();
        Ui.waitUntil(() -> result.getText().toString().equals("闽H23456：会员，待缴 0.00 元（0 笔）"));
        assertEquals("缴费确认成功", ShadowToast.getTextOfLatestToast());

        view.findViewById(R.id.add_user_pay_btn).performClick();
        // Paying again with nothing owed is refused in a dialog.
        assertEquals("该车牌没有待缴费用", Ui.awaitDialogMessage());
    }

    @Test
    public void urgePayListsArrearsWithTheTotal() {
        BaseDataFragment arrears = openRow(openMyTab("xj001"), "催缴欠费");
        // Four arrears summing to 28.00. The total header lies outside the RecyclerView, so shown
        // is applied to the whole fragment view.
        Ui.waitUntil(() -> arrears.dataList().size() == 4 && shown(arrears.getView()).startsWith("欠费合计：28.00 元（4 笔）|"));
        assertTrue(shown(arrears.getRecyclerView()).contains("闽H99999|10.00 元|人民路 B005|"));
    }

    @Test
    public void printerChoiceIsKeptAndUsedByThePrintButton() {
        TabMyView tab = openMyTab("xj001");
        rowView(tab, "打印机类型").performClick();
        AlertDialog choice = Ui.latestDialog();
        // Item 1 of the choice dialog is the Bluetooth printer; idling applies the choice so the
        // row shows it.
        shadowOf(choice).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("打印机类型|蓝牙打印机|›|", shown(rowView(tab, "打印机类型")));

        // 重新登录后仍是蓝牙打印机，车位详情的打印按钮打开蓝牙打印页
        AppBase.getInstance().getAppDatabase().edit().putString("key_ParkID", "101").apply();
        // A second sign-in builds a new tab, so the row text must come from the stored choice, not
        // from the old fragment.
        TabMyView again = openMyTab("xj001");
        assertEquals("打印机类型|蓝牙打印机|›|", shown(rowView(again, "打印机类型")));
        PatrolActivity patrol = (PatrolActivity) again.getActivity();
        // Ui.openSpace opens the A001 space detail; settling lets pending work finish before the
        // print button is clicked.
        ContainerActivity detail = Ui.openSpace(patrol, "A001").get();
        Button print = detail.findViewById(R.id.rt_order_print);
        Ui.settle();
        print.performClick();
        Intent printer = shadowOf(detail).getNextStartedActivity();
        // The print page is another ContainerActivity fragment, identified by its class name in
        // FragmentClass.
        assertEquals("com.ralrevik.patrol.fragments.BTPrinterFragment", printer.getStringExtra("FragmentClass"));
    }

    @Test
    public void superManagerSwitchesToMerchantAndConstruction() {
        TabMyView tab = openMyTab("admin");
        rowView(tab, "商户客户端").performClick();
        // Switching finishes the patrol activity, so a second openMyTab signs in again before
        // trying the construction row.
        Intent merchant = shadowOf(tab.getActivity()).getNextStartedActivity();
        assertEquals(MerchantActivity.class.getName(), merchant.getComponent().getClassName());
        assertTrue(tab.getActivity().isFinishing());

        TabMyView again = openMyTab("admin");
        rowView(again, "施工客户端").performClick();
        assertEquals(ConstructionActivity.class.getName(), shadowOf(again.getActivity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logoutReturnsToSignInAndReleasesTheSession() {
        TabMyView tab = openMyTab("xj001");
        Activity patrol = tab.getActivity();
        // The three data managers are captured before logout; afterwards each getInstance must
        // return a different object, showing that the old instances were dropped.
        ArrearsDataManager arrears = ArrearsDataManager.getInstance();
        OrderWarningManager orderWarnings = OrderWarningManager.getInstance();
        DeviceWarningManager deviceWarnings = DeviceWarningManager.getInstance();

        rowView(tab, "退出登录").performClick();
        Ui.click(Ui.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Waits on finishing because logout completes only after the server reply.
        Ui.waitUntil(patrol::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(patrol).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", AppBase.getInstance().getAccount().getToken());
        assertNotSame(arrears, ArrearsDataManager.getInstance());
        assertNotSame(orderWarnings, OrderWarningManager.getInstance());
        assertNotSame(deviceWarnings, DeviceWarningManager.getInstance());
    }

    /**
     * Builds a GPS Location at the given coordinates, stamped with the current time.
     */
    private static Location fix(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** 应用收到回复的位置上报次数（ClockIn 每收到一次回复记一条日志） */
    private static long reports() {
        // Counts messages under tag xy that start with Constants.UPDATE_LOCATION; comparing counts
        // before and after idling shows whether reports continue.
        return ShadowLog.getLogsForTag("xy").stream().filter(item -> item.msg.startsWith(Constants.UPDATE_LOCATION)).count();
    }

    @Test
    public void clockInReportsTheTrackUntilClockOut() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled and a fix is available before the tab opens, so clock-in passes its
        // location-service check.
        shadowOf(manager).simulateLocation(fix(117.48501, 27.33501));
        TabMyView tab = openMyTab("xj001");
        Button clock = tab.getView().findViewById(R.id.my_clock_in);

        clock.performClick();
        // The label flips to the clock-out text once the server accepts.
        Ui.waitUntil(() -> clock.getText().toString().equals("签出"));
        assertEquals("签到成功", ShadowToast.getTextOfLatestToast());
        Ui.waitUntil(() -> {
            // Advances the main looper's clock 31 seconds per round and repeats until at least one
            // report reply is logged.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            return reports() > 0;
        });

        // 服务器拒绝签出（已在别处签出）：仍签到，继续上报
        call("/app/appOperate/signIn", new FormBody.Builder().add("signType", "1").build());
        clock.performClick();
        Ui.waitUntil(() -> "您尚未签到，无法签出".equals(ShadowToast.getTextOfLatestToast()));
        // Snapshot of the count, so the next wait proves reports continue after the refused
        // clock-out.
        long refused = reports();
        Ui.waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            return reports() > refused;
        });
        assertEquals("签出", clock.getText().toString());

        // signType 0 puts the server back in the signed-in state, so the app's clock-out click is
        // now accepted.
        call("/app/appOperate/signIn", new FormBody.Builder().add("signType", "0").build());
        clock.performClick();
        Ui.waitUntil(() -> clock.getText().toString().equals("签到"));
        Ui.settle();
        long stopped = reports();
        // After pending requests settle, 95 seconds without a new reply log shows that reporting
        // stopped at clock-out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(95));
        Ui.settle();
        assertEquals(stopped, reports());
    }

    @Test
    public void clockInNeedsLocationServicePermissionAndTheServersConsent() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // With both providers off, clock-in treats the location service as disabled and its dialog
        // offers the settings screen.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        TabMyView tab = openMyTab("xj001");
        Activity patrol = tab.getActivity();
        Button clock = tab.getView().findViewById(R.id.my_clock_in);

        // 定位服务关闭：提示去设置
        clock.performClick();
        Ui.click(Ui.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(patrol).getNextStartedActivity().getAction());

        // 拒绝定位权限：提示开启权限
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Denying NEED_PERMISSIONS makes clock-in request them. The test answers that request with
        // PERMISSION_DENIED, one result per requested permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ClockInUtils.NEED_PERMISSIONS);
        clock.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(patrol).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        patrol.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Ui.waitUntil(() -> "请先开启定位权限".equals(ShadowToast.getTextOfLatestToast()));

        // 服务器拒绝（已在别处签到）：显示服务器的消息，仍未签到
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ClockInUtils.NEED_PERMISSIONS);
        // signType 0 marks the account as already signed in on the server, so the app's clock-in
        // is refused.
        call("/app/appOperate/signIn", new FormBody.Builder().add("signType", "0").build());
        clock.performClick();
        assertEquals("您已签到，请勿重复签到", Ui.awaitDialogMessage());
        assertEquals("签到", clock.getText().toString());
    }
}
