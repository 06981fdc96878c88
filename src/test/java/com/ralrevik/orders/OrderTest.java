/*
 * Drives the order screens of single parking spaces end to end under Robolectric, using real
 * clicks, plate keyboard touches and dialog buttons against an HTTP server started for each test.
 * Each test signs in as patrol user xj001 with park 101 stored, opens a space from the grid
 * fragment, and then creates, views, edits or stops that space's order. Child screens started for
 * result are launched with Ui.startFrom. Their results go back through returnResult, which pauses
 * the detail screen, delivers the result and resumes it, so the detail screen reloads as it would
 * on a device. Checks read visible text, dialog messages, view tags that become non-null once a
 * photo is in place, and one field read by reflection.
 */
package com.ralrevik.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.pcl.ocr.ui.LPRActivity;
import com.ralrevik.AppBase;
import com.ralrevik.ContainerActivity;
import com.ralrevik.LoginActivity;
import com.ralrevik.R;
import com.ralrevik.base.BaseDataFragment;
import com.ralrevik.patrol.PatrolActivity;
import com.ralrevik.patrol.datamodel.OrderObject;
import com.ralrevik.patrol.datamodel.ParkingSpaceObject;
import com.ralrevik.patrol.tabfragment.TabParkView;
import com.ralrevik.testing.StandIn;
import com.ralrevik.testing.Ui;
import com.ralrevik.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * 泊位的实时订单：从登录后的车位宫格点开泊位，开单、查看、修改、结束订单，照片
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * Base URL of this test's server. It is kept so a test can point the app back at it after
     * switching to an unreachable address, and so photo tags can be checked to be URLs under its
     * /files/ path.
     */
    private String mServer;
    /**
     * The patrol screen reached by signing in; every openSpace call starts from it.
     */
    private PatrolActivity mPatrol;
    /**
     * The grid fragment registered under tag "park"; space() and the pull-to-refresh in
     * stopOrderByHandWithEvidencePhotos read its data list.
     */
    private TabParkView mGrid;

    @Before
    public void setUp() throws Exception {
        // FileProvider 把路径表缓存在静态表里，而每个测试的缓存目录都不同
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The server must be running and selected before sign-in, because signing in already talks
        // to it.
        mServer = StandIn.start();
        Ui.useServer(mServer);
        // Park 101 is stored before sign-in, so the grid loads that park's spaces directly instead
        // of asking for a park.
        AppBase.getInstance().getAppDatabase().edit().putString("key_ParkID", "101").apply();
        mPatrol = (PatrolActivity) Ui.signIn("xj001", "123456");
        mGrid = (TabParkView) mPatrol.getSupportFragmentManager().findFragmentByTag("park");
    }

    @After
    public void tearDown() throws Exception {
        // Tests change order data on the server (A001's plate, its double fare, stopping its
        // order), yet tests in any order still expect A001 to hold 闽H12345, so each test depends
        // on the server started anew in setUp.
        StandIn.stop();
    }

    @Test
    public void freeSpaceCreatesOrderWithPlateKeyboard() throws Exception {
        // A007 has no order, so its detail screen shows the create layout and hides the order
        // detail layout.
        ActivityController<ContainerActivity> detail = openSpace("A007");
        assertTrue(detail.get().findViewById(R.id.rt_order_create_layout).isShown());
        assertFalse(detail.get().findViewById(R.id.rt_order_detail_layout).isShown());
        detail.get().findViewById(R.id.rt_order_create_btn).performClick();
        // The create button starts a child for result; the same intent is kept so returnResult can
        // hand the child's result back under it.
        Intent request = shadowOf(detail.get()).getNextStartedActivityForResult().intent;
        ContainerActivity create = Ui.startFrom(request);
        assertEquals("A007", text(create, R.id.park_space_number_input));
        // 车型来自后台，车牌颜色默认蓝色
        assertEquals(3, ((Spinner) create.findViewById(R.id.create_order_type_spinner)).getCount());
        assertEquals("{colorName=蓝色, ID=5}", ((Spinner) create.findViewById(R.id.create_order_color_spinner)).getSelectedItem().toString());

        // The toggle shows the plate keyboard, and the boxes refuse the system soft keyboard, so
        // all input below goes through press() on the KeyboardView.
        create.findViewById(R.id.create_order_show_hide_keyboard).performClick();
        assertTrue(create.findViewById(R.id.main_keyboard_view).isShown());
        assertFalse(((EditText) create.findViewById(R.id.plate_input_0)).getShowSoftInputOnFocus());
        // 删除键如退格：去掉最后一个字符，下一个键补上那一框；填满后删除也去掉最后一位
        type(create, "闽H5A67");
        press(create, Keyboard.KEYCODE_DELETE);
        assertEquals("", text(create, R.id.plate_input_5));
        assertEquals("6", text(create, R.id.plate_input_4));
        // Trace: "闽H5A67" fills boxes 0 to 5, and delete clears box 5 (the 7). Then "89" puts 8 in
        // box 5 and 9 in box 6, filling all seven boxes. Delete clears box 6, and the final "9"
        // gives 闽H5A689.
        type(create, "89");
        assertEquals("8", text(create, R.id.plate_input_5));
        press(create, Keyboard.KEYCODE_DELETE);
        assertEquals("", text(create, R.id.plate_input_6));
        assertEquals("8", text(create, R.id.plate_input_5));
        type(create, "9");
        // 选中的车型随订单交给后台
        ((Spinner) create.findViewById(R.id.create_order_type_spinner)).setSelection(1);
        // Ui.answerCamera answers the camera request. The wait ends once the first entry image
        // view has a tag, which happens only after the photo is placed; creating the order before
        // that would be refused for lack of a photo.
        create.findViewById(R.id.create_order_add_enter_img_btn).performClick();
        Ui.answerCamera(create);
        Ui.waitUntil(() -> create.findViewById(R.id.create_order_enter_image_1).getTag() != null);
        create.findViewById(R.id.create_order_create_btn).performClick();
        assertEquals("订单创建成功!", Ui.awaitDialogMessage());
        Ui.click(Ui.latestDialog(), AlertDialog.BUTTON_POSITIVE);

        // The detail screen reloads after the result, so its text is awaited rather than asserted
        // at once.
        returnResult(detail, request, create);
        awaitText(detail.get(), R.id.rt_order_plate_number, "车牌号：闽H5A689");
        assertEquals("泊位号：A007", text(detail.get(), R.id.rt_order_parkspace_number));
        assertEquals("订单来源：人工创建", text(detail.get(), R.id.rt_order_from));
        // currentOrder is read by reflection from the fragment in park_space_detail_container,
        // inside the container fragment. Selecting spinner position 1 shows up as car type "2" on
        // that order.
        Fragment host = detail.get().getSupportFragmentManager().findFragmentById(R.id.container_fragment_layout);
        Object order = ReflectionHelpers.getField(host.getChildFragmentManager().findFragmentById(R.id.park_space_detail_container), "currentOrder");
        assertEquals("2", ((OrderObject) order).getCarType());
    }

    @Test
    public void scannedGreenPlateWithTwoPhotosCreatesOrder() throws Exception {
        ActivityController<ContainerActivity> detail = openSpace("A010");
        detail.get().findViewById(R.id.rt_order_create_btn).performClick();
        Intent request = shadowOf(detail.get()).getNextStartedActivityForResult().intent;
        ContainerActivity create = Ui.startFrom(request);

        // The scanner button starts LPRActivity, whose result carries the plate in extra "card".
        // The eight-character plate turns the green plate switch on and fills box 7, here with
        // "0".
        create.findViewById(R.id.create_order_plate_scanner).performClick();
        Intent scan = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(LPRActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(create).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("card", "闽HD67890"));
        assertTrue(((SwitchCompat) create.findViewById(R.id.create_order_plate_style_switch)).isChecked());
        assertEquals("0", text(create, R.id.plate_input_7));
        // Each pass adds one photo. The wait only looks at image_1, which stays set after the
        // first pass, so the second photo is confirmed by the separate wait on image_2.
        for (int i = 0; i < 2; i++) {
            create.findViewById(R.id.create_order_add_enter_img_btn).performClick();
            Ui.answerCamera(create);
            Ui.waitUntil(() -> create.findViewById(R.id.create_order_enter_image_1).getTag() != null);
        }
        Ui.waitUntil(() -> create.findViewById(R.id.create_order_enter_image_2).getTag() != null);
        // With two entry photos present, the add button is hidden.
        assertFalse(create.findViewById(R.id.create_order_add_enter_img_btn).isShown());
        create.findViewById(R.id.create_order_create_btn).performClick();
        assertEquals("订单创建成功!", Ui.awaitDialogMessage());
        Ui.click(Ui.latestDialog(), AlertDialog.BUTTON_POSITIVE);

        returnResult(detail, request, create);
        awaitText(detail.get(), R.id.rt_order_plate_number, "车牌号：闽HD67890");
        // Both photos reach the order, so the detail screen shows its second image view.
        assertTrue(detail.get().findViewById(R.id.rt_order_imageview_2).isShown());
    }

    @Test
    public void createOrderRefusesBadInputWithTheCodesMessage() throws Exception {
        ActivityController<ContainerActivity> detail = openSpace("A007");
        detail.get().findViewById(R.id.rt_order_create_btn).performClick();
        ContainerActivity create = Ui.startFrom(shadowOf(detail.get()).getNextStartedActivityForResult().intent);
        EditText space = create.findViewById(R.id.park_space_number_input);
        View createBtn = create.findViewById(R.id.create_order_create_btn);

        // The refusals come in a fixed order: space number, incomplete plate, invalid plate,
        // green-plate mismatch, missing photo, then the server's own message. Each step fixes only
        // the previous fault.
        space.setText("");
        assertEquals("泊位号不合法!", refusal(createBtn));
        space.setText("A007");
        create.findViewById(R.id.create_order_show_hide_keyboard).performClick();
        // Six characters leave box 6 empty, so the plate counts as incomplete; the next "6" fills
        // all seven boxes, but the plate is still refused as invalid.
        type(create, "闽12345");
        assertEquals("请输入完整车牌号!", refusal(createBtn));
        type(create, "6");
        assertEquals("车牌号不合法", refusal(createBtn));
        SwitchCompat green = create.findViewById(R.id.create_order_plate_style_switch);
        green.setChecked(true);
        assertEquals("请输入新能源车牌号!", refusal(createBtn));
        green.setChecked(false);
        // Focusing box 1 and typing "H" replaces the "1", turning 闽123456 into 闽H23456, which the
        // server then refuses because it names another space.
        create.findViewById(R.id.plate_input_1).requestFocus();
        type(create, "H");
        assertEquals("请添加停车照片", refusal(createBtn));

        create.findViewById(R.id.create_order_add_enter_img_btn).performClick();
        Ui.answerCamera(create);
        Ui.waitUntil(() -> create.findViewById(R.id.create_order_enter_image_1).getTag() != null);
        // 闽H23456 正停在 A002：后台拒绝，显示它的消息
        assertEquals("该车辆已在泊位A002停放", refusal(createBtn));
        // 无牌车不检查车牌；联网时请求失败也告诉巡检员
        ((SwitchCompat) create.findViewById(R.id.create_order_none_plate)).setChecked(true);
        // Port 1 on loopback is not listening, so the request fails to connect and the refusal
        // text begins with "Error Code". Restoring mServer lets the same button succeed.
        AppBase.getInstance().getAppDatabase().edit().putString(Constants.TEST_SERVER_KEY, "http://127.0.0.1:1").apply();
        assertTrue(refusal(createBtn).startsWith("Error Code"));
        Ui.useServer(mServer);
        createBtn.performClick();
        assertEquals("订单创建成功!", Ui.awaitDialogMessage());
    }

    @Test
    public void takenSpaceShowsLiveOrderWithTimerAndPhotos() {
        ActivityController<ContainerActivity> detail = openSpace("A005");
        Activity a = detail.get();
        // A005 has an order, so the create layout stays hidden and the fields come from the
        // server's order SN3005.
        awaitText(a, R.id.rt_order_plate_number, "车牌号：闽H34567");
        assertFalse(a.findViewById(R.id.rt_order_create_layout).isShown());
        assertEquals("订单编号：SN3005", text(a, R.id.rt_order_number));
        assertEquals("停车路段：中山路", text(a, R.id.rt_order_park_address));
        assertEquals("泊位号：A005", text(a, R.id.rt_order_parkspace_number));
        assertTrue(text(a, R.id.rt_order_start_time).matches("开始时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("订单来源：人工创建", text(a, R.id.rt_order_from));
        assertTrue(text(a, R.id.rt_order_timer).startsWith("计时：1小时10分钟"));
        ((TextView) a.findViewById(R.id.rt_order_timer)).setText("");
        Ui.waitUntil(() -> text(a, R.id.rt_order_timer).startsWith("计时：1小时1"));
        assertTrue(a.findViewById(R.id.rt_order_imageview_1).isShown());
        // The first entry photo's tag is a URL under the server's /files/ path.
        assertTrue(a.findViewById(R.id.rt_order_imageview_1).getTag().toString().startsWith(mServer + "/files/"));
    }

    @Test
    public void resetPlateScoreTo100() {
        ActivityController<ContainerActivity> detail = openSpace("A006");
        Activity a = detail.get();
        awaitText(a, R.id.rt_order_plate_score, "车牌置信度：75");
        // The first positive button confirms the reset. The message that follows reports success,
        // after which the score reads 100 and the reset button is disabled.
        a.findViewById(R.id.rt_order_reset_score).performClick();
        Ui.click(Ui.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("车牌置信度已重置", Ui.awaitDialogMessage());
        assertEquals("车牌置信度：100", text(a, R.id.rt_order_plate_score));
        assertFalse(a.findViewById(R.id.rt_order_reset_score).isEnabled());
    }

    @Test
    public void modifyPlateReturnsNewPlateToOrder() {
        ActivityController<ContainerActivity> detail = openSpace("A001");
        awaitText(detail.get(), R.id.rt_order_plate_number, "车牌号：闽H12345");
        detail.get().findViewById(R.id.rt_order_plate_modify_btn).performClick();
        Intent request = shadowOf(detail.get()).getNextStartedActivityForResult().intent;
        ContainerActivity modify = Ui.startFrom(request);
        // The modify screen is prefilled from the order: box 6 holds the final 5 of 闽H12345.
        assertEquals("5", text(modify, R.id.plate_input_6));

        View confirm = modify.findViewById(R.id.modify_confirm_btn);
        SwitchCompat green = modify.findViewById(R.id.modify_plate_style_switch);
        // A seven-character plate with the green switch on is refused.
        green.setChecked(true);
        assertEquals("车牌信息不合法", refusal(confirm));
        green.setChecked(false);
        // 点第一框，键盘按在已有字符的框上：替换它
        modify.findViewById(R.id.plate_input_0).requestFocus();
        assertTrue(modify.findViewById(R.id.main_keyboard_view).isShown());
        // With box 0 focused, each key replaces the character in the focused box, so all seven
        // boxes are rewritten and only the last digit changes.
        type(modify, "闽H12346");
        confirm.performClick();
        assertEquals("车牌信息修正成功", Ui.awaitDialogMessage());
        Ui.click(Ui.latestDialog(), AlertDialog.BUTTON_POSITIVE);

        returnResult(detail, request, modify);
        assertEquals("车牌号：闽H12346", text(detail.get(), R.id.rt_order_plate_number));
        // Opening A001 afresh shows the new plate, so it reached the server and is not only the
        // value handed back in the result.
        awaitText(openSpace("A001").get(), R.id.rt_order_plate_number, "车牌号：闽H12346");
    }

    @Test
    public void setDoubleFare() {
        ActivityController<ContainerActivity> detail = openSpace("A001");
        awaitText(detail.get(), R.id.rt_order_is_double_fare, "双倍收费：否");
        detail.get().findViewById(R.id.rt_order_double_fare_btn).performClick();
        Intent request = shadowOf(detail.get()).getNextStartedActivityForResult().intent;
        ContainerActivity fare = Ui.startFrom(request);
        assertEquals("设置双倍收费", fare.getTitle().toString());
        fare.findViewById(R.id.set_double_fare_confirm).performClick();
        // The screen finishes on its own after the server accepts, and its result code must be
        // RESULT_OK for the detail screen to switch to yes.
        Ui.waitUntil(fare::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(fare).getResultCode());

        returnResult(detail, request, fare);
        assertEquals("双倍收费：是", text(detail.get(), R.id.rt_order_is_double_fare));
        // Once double fare is set, the detail screen disables its button.
        assertFalse(detail.get().findViewById(R.id.rt_order_double_fare_btn).isEnabled());
        awaitText(openSpace("A001").get(), R.id.rt_order_is_double_fare, "双倍收费：是");
    }

    @Test
    public void replaceEntryPhoto() throws Exception {
        Activity a = openSpace("A001").get();
        awaitText(a, R.id.rt_order_plate_number, "车牌号：闽H12345");
        // A001 starts with one entry photo; a long press on the first image starts the camera to
        // replace it.
        assertFalse(a.findViewById(R.id.rt_order_imageview_2).isShown());
        a.findViewById(R.id.rt_order_imageview_1).performLongClick();
        Ui.answerCamera(a);
        Ui.waitUntil(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));

        Activity again = openSpace("A001").get();
        // After the upload, a fresh detail screen shows a second image view, and the first one's
        // tag is still a server URL.
        Ui.waitUntil(() -> again.findViewById(R.id.rt_order_imageview_2).isShown());
        assertTrue(again.findViewById(R.id.rt_order_imageview_1).getTag().toString().startsWith(mServer + "/files/"));
    }

    @Test
    public void stopOrderByHandWithEvidencePhotos() throws Exception {
        Activity a = openSpace("A001").get();
        awaitText(a, R.id.rt_order_plate_number, "车牌号：闽H12345");
        a.findViewById(R.id.rt_order_stop_prepare).performClick();
        assertTrue(a.findViewById(R.id.rt_order_manual_stop_layout).isShown());
        // As in the create flow, the second photo is confirmed by the separate wait on exit image
        // 2.
        for (int i = 0; i < 2; i++) {
            a.findViewById(R.id.rt_order_add_exit_img_btn).performClick();
            Ui.answerCamera(a);
            Ui.waitUntil(() -> a.findViewById(R.id.rt_order_manual_exit_imageview_1).getTag() != null);
        }
        Ui.waitUntil(() -> a.findViewById(R.id.rt_order_manual_exit_imageview_2).getTag() != null);
        a.findViewById(R.id.rt_order_stop_confirm).performClick();
        // The first positive button confirms stopping, and the second dismisses the success
        // message; the detail screen then finishes.
        Ui.click(Ui.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("订单结束成功!", Ui.awaitDialogMessage());
        Ui.click(Ui.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // 下拉刷新宫格：A001 空闲了
        mGrid.getSwipeRefreshLayout().autoRefresh();
        Ui.waitUntil(() -> !space("A001").isTaken());
    }

    @Test
    public void stopRefusesWithoutPhotoAndEndBeforeStart() throws Exception {
        Activity a = openSpace("A001").get();
        awaitText(a, R.id.rt_order_plate_number, "车牌号：闽H12345");
        // substring(5) drops the five-character label "开始时间：", leaving "yyyy-MM-dd HH:mm:ss".
        String start = text(a, R.id.rt_order_start_time).substring(5);
        a.findViewById(R.id.rt_order_stop_prepare).performClick();
        a.findViewById(R.id.rt_order_stop_confirm).performClick();
        Ui.click(Ui.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("停止订单需添加取证照片", Ui.awaitDialogMessage());

        a.findViewById(R.id.rt_order_add_exit_img_btn).performClick();
        Ui.answerCamera(a);
        Ui.waitUntil(() -> a.findViewById(R.id.rt_order_manual_exit_imageview_1).getTag() != null);
        // 结束时间选在开始那天的 00:00
        a.findViewById(R.id.rt_order_choose_day).performClick();
        DatePicker picker = ((android.app.DatePickerDialog) Ui.latestDialog()).getDatePicker();
        // DatePicker months are zero-based, so a month field of "03" becomes 2, while year and day
        // pass through as parsed.
        picker.updateDate(Integer.parseInt(start.substring(0, 4)), Integer.parseInt(start.substring(5, 7)) - 1, Integer.parseInt(start.substring(8, 10)));
        Ui.click(Ui.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        a.findViewById(R.id.rt_order_choose_time).performClick();
        ((android.app.TimePickerDialog) Ui.latestDialog()).updateTime(0, 0);
        Ui.click(Ui.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The day button shows the chosen date, which equals the start date's first ten
        // characters.
        assertEquals(start.substring(0, 10), text(a, R.id.rt_order_choose_day));
        a.findViewById(R.id.rt_order_stop_confirm).performClick();
        Ui.click(Ui.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("结束时间早于订单开始时间，请重新设置！", Ui.awaitDialogMessage());
        // The refusal leaves the order open, so the grid still reports A001 as taken.
        assertTrue(space("A001").isTaken());
    }

    // NATIVE 图形下（启动命令的宿主）照片同样能缩放、上传
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void forensicsPhotoShowsInForensicsList() throws Exception {
        Activity a = openSpace("A005").get();
        awaitText(a, R.id.rt_order_plate_number, "车牌号：闽H34567");
        // A005's detail screen shows the forensics layout; one photo uploaded from it is listed on
        // the evidence list screen.
        assertTrue(a.findViewById(R.id.rt_order_forensics_layout).isShown());
        a.findViewById(R.id.rt_order_forensics).performClick();
        Ui.answerCamera(a);
        assertEquals("上传取证图片成功!", Ui.awaitDialogMessage());

        List<?> photos = photoList(a, R.id.rt_order_to_evidence, "A005: 取证图片");
        assertEquals(1, photos.size());
    }

    @Test
    public void entryPhotoListLoadsFromServer() throws Exception {
        Activity a = openSpace("A002").get();
        awaitText(a, R.id.rt_order_plate_number, "车牌号：闽H23456");
        // The entry photo list for A002's order holds one photo, loaded from the server.
        List<?> photos = photoList(a, R.id.rt_order_enter_more, "A002: 进场图片");
        assertEquals(1, photos.size());

        // 请求未回时离开图片列表，随后离线、请求失败：不再碰已离开的界面
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        silent.setSoTimeout(15000);
        AppBase.getInstance().getAppDatabase().edit().putString(Constants.TEST_SERVER_KEY, "http://127.0.0.1:" + silent.getLocalPort()).apply();
        a.findViewById(R.id.rt_order_enter_more).performClick();
        ActivityController<ContainerActivity> list = Robolectric.buildActivity(ContainerActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        // Running the main looper for a second lets the list screen start and send its request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Blocks until the app's request reaches the silent socket.
        Socket request = silent.accept();
        // The list screen is destroyed while its request is still pending, and only then is the
        // network set offline and the socket closed, so the failure arrives after the screen is
        // gone.
        list.pause().stop().destroy();
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        request.close();
        silent.close();
        // Letting the failure callbacks run is the check itself: the test passes only if they do
        // not throw on the destroyed screen.
        Ui.settle();
    }

    @Test
    public void orderWithoutStartDateAndPassedAsParcelKeepsItsData() throws Exception {
        // The JSON has an end date but no start date, and one bill with paystatus "0" and
        // shouldmoney 3.00.
        OrderObject order = new OrderObject(OrderObject.STATUS_ALL);
        order.getFromJSON(new JSONObject().put("endDate", "2022-12-06 10:00:00").put("arrearsNum", "1").put("arrearsAmount", "3.00")
                .put("parkingRecordBillEntityList", new JSONArray().put(new JSONObject().put("paystatus", "0").put("shouldmoney", "3.00"))));
        // With no start date, the interval is empty and the summed time is "0".
        assertEquals("", order.getTimeInterval());
        assertEquals("0", order.getSumTime());

        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel, 0);
        // The read must begin at offset 0, where writeToParcel started writing.
        parcel.setDataPosition(0);
        OrderObject copy = OrderObject.CREATOR.createFromParcel(parcel);
        assertEquals("3.00", copy.getBillList().get(0).shouldmoney);
        // After the round trip, the bill list, the arrears count of 1 (in both its getters) and
        // the amount 3.00 all survive.
        assertEquals(1, copy.getiBillArrearsNum());
        assertEquals(1, copy.getArrearsNum());
        assertEquals("3.00", copy.getArrearsAmount());
    }

    @Test
    public void expiredTokenGoesBackToLogin() {
        Activity a = openSpace("A001").get();
        awaitText(a, R.id.rt_order_plate_number, "车牌号：闽H12345");
        // The token is replaced with a value the server rejects; the double fare request then
        // finishes its screen and starts LoginActivity.
        AppBase.getInstance().getAccount().setToken("expired");
        a.findViewById(R.id.rt_order_double_fare_btn).performClick();
        ContainerActivity fare = Ui.startFrom(shadowOf(a).getNextStartedActivityForResult().intent);
        fare.findViewById(R.id.set_double_fare_confirm).performClick();
        Ui.waitUntil(fare::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(fare).getNextStartedActivity().getComponent().getClassName());

        // Opening another space with the same token also finishes that screen and starts
        // LoginActivity.
        Activity other = openSpace("A002").get();
        Ui.waitUntil(other::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------- 帮助 ----------

    private ParkingSpaceObject space(String name) {
        // Waits for the grid's first load, then scans linearly; a name that is not present fails
        // with an AssertionError.
        Ui.waitUntil(() -> mGrid.dataList().size() > 0);
        for (Object o : mGrid.dataList()) {
            if (((ParkingSpaceObject) o).getTruckSpaceName().equals(name)) return (ParkingSpaceObject) o;
        }
        throw new AssertionError("no space " + name);
    }

    private ActivityController<ContainerActivity> openSpace(String name) {
        return Ui.openSpace(mPatrol, name);
    }

    /** 点开订单的图片列表，等它从后台取到图片 */
    private List<?> photoList(Activity a, int button, String title) {
        // The list screen is started without a result, so it is launched from the next plain
        // started intent.
        a.findViewById(button).performClick();
        ContainerActivity list = Ui.startFrom(shadowOf(a).getNextStartedActivity());
        assertEquals(title, list.getTitle().toString());
        BaseDataFragment f = (BaseDataFragment) list.getSupportFragmentManager().findFragmentById(R.id.container_fragment_layout);
        // The first wait covers loading from the server. The second waits until the RecyclerView
        // has laid out one child per item, so the rows are bound before the data is returned.
        Ui.waitUntil(() -> f.dataList().size() > 0);
        Ui.waitUntil(() -> f.getRecyclerView().getChildCount() == f.dataList().size());
        return f.dataList();
    }

    /** 子界面结束后把它的结果交回（先 onActivityResult，再 onResume，如同系统） */
    private static void returnResult(ActivityController<?> parent, Intent request, Activity child) {
        // The child must already have finished, so that its result code and intent are final
        // before they are delivered.
        assertTrue(child.isFinishing());
        // Pausing before the result and resuming after it follows the system's order:
        // onActivityResult runs while the screen is paused, then onResume reloads.
        parent.pause();
        shadowOf(parent.get()).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        parent.resume();
    }

    /** 点按钮，返回拒绝时对话框里的消息，并关掉对话框 */
    private static String refusal(View button) {
        // The message is read before the dialog is dismissed; dismissing it leaves the screen
        // ready for the next attempt.
        button.performClick();
        String msg = Ui.awaitDialogMessage();
        Ui.click(Ui.latestDialog(), AlertDialog.BUTTON_POSITIVE);
        return msg;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void awaitText(Activity a, int id, String expected) {
        Ui.waitUntil(() -> text(a, id).equals(expected));
    }

    /** 在车牌键盘上逐个按键 */
    private static void type(Activity a, String chars) {
        // Each character doubles as its key code, so Chinese province keys and digits are matched
        // the same way.
        for (char c : chars.toCharArray()) press(a, c);
    }

    private static void press(Activity a, int code) {
        KeyboardView keyboard = a.findViewById(R.id.main_keyboard_view);
        for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
            // Only the first code of each key is compared. Key coordinates are relative to the
            // keyboard's content, so padding is added to hit the key's centre.
            if (key.codes[0] == code) {
                float x = key.x + key.width / 2f + keyboard.getPaddingLeft();
                float y = key.y + key.height / 2f + keyboard.getPaddingTop();
                long t = SystemClock.uptimeMillis();
                // A down event followed by an up event 20 ms later makes a tap; idling the main
                // looper lets the keyboard's listener update the boxes before the next press.
                keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                keyboard.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no key on the current keyboard has that code.
        fail("no key " + (char) code + " on this keyboard");
    }
}
