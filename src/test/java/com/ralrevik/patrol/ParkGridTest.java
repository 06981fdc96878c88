/*
 * Checks the patrol screen's park grid: which park it shows from a stored park id or from the park
 * list, how each cell shows a space's state, filtering from the drawer menu, and switching between
 * 2 and 4 columns. Each test signs in through LoginActivity and keeps the PatrolActivity
 * controller in mPatrol. This lets pickPark pause and stop the grid while the park list covers it,
 * then restart and resume it. ParkDataManager and ParkSpaceManager are singletons that outlive a
 * test, so setUp releases the first and resets the second's filter, and tearDown resets the filter
 * again.
 */
package com.ralrevik.patrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrevik.AppBase;
import com.ralrevik.ContainerActivity;
import com.ralrevik.LoginActivity;
import com.ralrevik.R;
import com.ralrevik.patrol.datamanager.ParkDataManager;
import com.ralrevik.patrol.datamanager.ParkSpaceManager;
import com.ralrevik.patrol.datamodel.ParkingSpaceObject;
import com.ralrevik.patrol.fragments.ParkListFragment;
import com.ralrevik.patrol.tabfragment.TabParkView;
import com.ralrevik.testing.StandIn;
import com.ralrevik.testing.Ui;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 巡检车位宫格：P1 显示已存路段、P2 切换路段、P3 筛选、P4 2/4 列
 */
@RunWith(RobolectricTestRunner.class)
public class ParkGridTest {
    /**
     * Base URL of this test's server; filterFromTheDrawerSetsGridAndCount calls it directly to
     * settle a bill.
     */
    private String mServer;
    /**
     * Controller of the latest patrol screen from signIn; pickPark drives its lifecycle.
     */
    private ActivityController<PatrolActivity> mPatrol;

    @Before
    public void setUp() throws Exception {
        // The server must be running and selected before any sign-in, since signing in and loading
        // the grid use it.
        mServer = StandIn.start();
        Ui.useServer(mServer);
        // 单例在同一进程的测试之间留存：每个测试当作一次新启动
        ParkDataManager.getInstance().release();
        ParkSpaceManager.getInstance().setFilter(0);
    }

    @After
    public void tearDown() throws Exception {
        // 筛选留在单例里：别让之后的测试看到筛选过的宫格
        ParkSpaceManager.getInstance().setFilter(0);
        StandIn.stop();
    }

    @Test
    public void storedParkShowsItsSpacesCountAndLooks() throws Exception {
        PatrolActivity patrol = signInWithPark("xj001", "101");

        // Park 101 is shown with its 10 spaces and the unfiltered label.
        assertEquals("中山路", text(patrol, R.id.tv_park_addr));
        assertEquals("10", text(patrol, R.id.park_space_number_tv));
        assertEquals("全部", text(patrol, R.id.park_space_filter_btn));
        // Both the arrears label and the offline label are expected in this red.
        int red = patrol.getResources().getColor(R.color.color_red);

        View taken = cell(patrol, "A001");
        assertEquals("闽H12345", text(taken, R.id.park_space_plate_label));
        assertEquals(View.VISIBLE, taken.findViewById(R.id.park_space_car_image).getVisibility());

        View arrears = cell(patrol, "A002");
        assertEquals("欠费", text(arrears, R.id.park_space_status_label));
        assertEquals(red, ((TextView) arrears.findViewById(R.id.park_space_status_label)).getCurrentTextColor());

        View free = cell(patrol, "A007");
        assertEquals("空闲", text(free, R.id.park_space_plate_label));
        assertEquals(View.INVISIBLE, free.findViewById(R.id.park_space_car_image).getVisibility());

        View offline = cell(patrol, "A009");
        assertEquals("离线", text(offline, R.id.park_space_status_label));
        assertEquals(red, ((TextView) offline.findViewById(R.id.park_space_status_label)).getCurrentTextColor());

        // 格子复用：换成在线、无告警、无车的泊位，状态不留上一个泊位的
        TabParkView grid = grid(patrol);
        ParkingSpaceObject quiet = new ParkingSpaceObject();
        // The JSON gives only a name and an online status, so the entry has no alarm and no car.
        quiet.getFromJSON(new JSONObject().put("spaceName", "A009").put("onlineStatus", "1"));
        // Replaces the ninth entry, which this check relies on being A009. notifyDatasetChanged
        // then rebinds the cell, and its status label must come back empty.
        grid.dataList().set(8, quiet);
        grid.notifyDatasetChanged();
        assertEquals("", text(cell(patrol, "A009"), R.id.park_space_status_label));
    }

    @Test
    public void addressButtonSwitchesParkAndTheChoiceIsKept() {
        PatrolActivity patrol = signInWithPark("xj001", "101");

        patrol.findViewById(R.id.park_addr_switch).performClick();
        // Choosing 人民路 from the list switches the grid to that park's 9 spaces and stores its id,
        // 102.
        pickPark(patrol, "人民路");

        Ui.waitUntil(() -> text(patrol, R.id.tv_park_addr).equals("人民路") && text(patrol, R.id.park_space_number_tv).equals("9"));
        assertEquals("B001", ((ParkingSpaceObject) grid(patrol).dataList().get(0)).getTruckSpaceName());
        assertEquals("102", AppBase.getInstance().getAppDatabase().getString("key_ParkID", ""));

        // 重新启动：不再询问，直接显示上次选的路段
        ParkDataManager.getInstance().release();
        PatrolActivity again = signIn("xj001");
        Ui.waitUntil(() -> text(again, R.id.park_space_number_tv).equals("9"));
        assertEquals("人民路", text(again, R.id.tv_park_addr));
        assertNull(parkListRequest(again));
    }

    @Test
    public void withoutStoredParkTheParkListIsOpened() {
        PatrolActivity patrol = signIn("xj001");

        // With no park stored, the grid asks for the park list itself, and the pick stores 101.
        pickPark(patrol, "中山路");

        Ui.waitUntil(() -> text(patrol, R.id.park_space_number_tv).equals("10"));
        assertEquals("中山路", text(patrol, R.id.tv_park_addr));
        assertEquals("101", AppBase.getInstance().getAppDatabase().getString("key_ParkID", ""));
    }

    @Test
    public void parkUnknownToTheServerOpensTheParkList() {
        // xj001 选了人民路；未退出就换 xj002 登录，路段管理器里仍是人民路，后台回 5023
        signInWithPark("xj001", "102");
        PatrolActivity patrol = signIn("xj002");

        ContainerActivity list = pickPark(patrol, "中山路");

        // xj002's park list holds a single park.
        assertEquals(1, fragmentOf(list).dataList().size());
        Ui.waitUntil(() -> text(patrol, R.id.tv_park_addr).equals("中山路") && text(patrol, R.id.park_space_number_tv).equals("10"));
    }

    @Test
    public void filterFromTheDrawerSetsGridAndCount() throws Exception {
        PatrolActivity patrol = signInWithPark("xj001", "101");
        DrawerLayout drawer = patrol.findViewById(R.id.drawerlayout);
        ViewGroup menu = patrol.findViewById(R.id.filter_menu_container);

        patrol.findViewById(R.id.park_space_filter_btn).performClick();
        // The drawer slides open only when frames() pushes its scroll, and the counts are awaited
        // together with it.
        frames(drawer, () -> drawer.isDrawerOpen(Gravity.LEFT) && filterText(menu, 0).equals("全部（10）"));
        assertEquals("占用（6）", filterText(menu, 1));
        assertEquals("空闲（4）", filterText(menu, 2));
        assertEquals("欠费（1）", filterText(menu, 3));
        assertEquals("离线（1）", filterText(menu, 4));

        ((ViewGroup) menu.getChildAt(0)).getChildAt(4).performClick();
        frames(drawer, () -> !drawer.isDrawerVisible(Gravity.LEFT) && text(patrol, R.id.park_space_number_tv).equals("1"));
        assertEquals("离线", text(patrol, R.id.park_space_filter_btn));
        assertEquals("A009", ((ParkingSpaceObject) grid(patrol).dataList().get(0)).getTruckSpaceName());

        patrol.findViewById(R.id.park_space_filter_btn).performClick();
        frames(drawer, () -> drawer.isDrawerOpen(Gravity.LEFT));
        ((ViewGroup) menu.getChildAt(0)).getChildAt(3).performClick();
        frames(drawer, () -> !drawer.isDrawerVisible(Gravity.LEFT) && text(patrol, R.id.park_space_filter_btn).equals("欠费"));
        assertEquals("A002", ((ParkingSpaceObject) grid(patrol).dataList().get(0)).getTruckSpaceName());

        // 欠费缴清后刷新：筛选仍是欠费，宫格为空，数目为 0
        Request pay = new Request.Builder().url(mServer + "/api/user/confirmPay")
                .header("Authorization", AppBase.getInstance().getAccount().getToken())
                .post(new FormBody.Builder().add("plate", "闽H23456").build()).build();
        try (Response response = new OkHttpClient().newCall(pay).execute()) {
            assertTrue(response.body().string().contains("\"200\""));
        }
        grid(patrol).getSwipeRefreshLayout().autoRefresh();
        Ui.waitUntil(() -> text(patrol, R.id.park_space_number_tv).equals("0"));
        assertTrue(grid(patrol).dataList().isEmpty());
        assertEquals("欠费", text(patrol, R.id.park_space_filter_btn));
    }

    @Test
    public void gridColumnsSwitchAndAreKept() {
        PatrolActivity patrol = signInWithPark("xj001", "101");
        // The grid starts with 4 columns.
        assertEquals(4, ((GridLayoutManager) grid(patrol).getRecyclerView().getLayoutManager()).getSpanCount());
        // 4 列的格子各占屏宽的四分之一
        assertEquals(AppBase.getInstance().iScreenWidth / 4, cell(patrol, "A001").getWidth());

        // The column count is kept across a new sign-in; switching again returns to 4.
        patrol.findViewById(R.id.park_grid_switch).performClick();
        assertEquals(2, ((GridLayoutManager) grid(patrol).getRecyclerView().getLayoutManager()).getSpanCount());

        PatrolActivity again = signInWithPark("xj001", "101");
        assertEquals(2, ((GridLayoutManager) grid(again).getRecyclerView().getLayoutManager()).getSpanCount());
        again.findViewById(R.id.park_grid_switch).performClick();
        assertEquals(4, ((GridLayoutManager) grid(again).getRecyclerView().getLayoutManager()).getSpanCount());
    }

    /** 存下路段后登录，等宫格显示出来 */
    private PatrolActivity signInWithPark(String user, String parkId) {
        // The park id is stored before sign-in. The wait needs both loaded data and a shown count,
        // because the cell and count checks read them at once.
        AppBase.getInstance().getAppDatabase().edit().putString("key_ParkID", parkId).apply();
        PatrolActivity patrol = signIn(user);
        Ui.waitUntil(() -> !grid(patrol).dataList().isEmpty() && text(patrol, R.id.park_space_number_tv).length() > 0);
        return patrol;
    }

    /** 同 Ui.signIn，但留下巡检界面的 controller，以便它被路段列表遮住时走完生命周期 */
    private PatrolActivity signIn(String user) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Drains the activities the login screen started during setup, so the next one started
        // after clicking sign in is the patrol screen.
        while (shadowOf(login).getNextStartedActivity() != null) { }
        ((EditText) login.findViewById(R.id.login_user_phone)).setText(user);
        ((EditText) login.findViewById(R.id.login_user_password)).setText("123456");
        login.findViewById(R.id.login_sign_in_button).performClick();
        Ui.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The patrol screen is built from the intent that login started, and its controller is
        // kept for pickPark.
        mPatrol = Robolectric.buildActivity(PatrolActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        return mPatrol.get();
    }

    /** 宫格以 startActivityForResult 打开的路段列表（之前记下的其它启动略过） */
    private static ShadowActivity.IntentForResult parkListRequest(PatrolActivity patrol) {
        // Skips started-for-result intents that are not for ParkListFragment. It returns null when
        // none is left, which is how addressButtonSwitchesParkAndTheChoiceIsKept checks that no
        // list was asked for.
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(patrol).getNextStartedActivityForResult()) != null
                && !ParkListFragment.class.getName().equals(request.intent.getStringExtra("FragmentClass"))) {
        }
        return request;
    }

    /** 打开宫格请求的路段列表，点选 name，把结果交回宫格（期间宫格被遮住：暂停、停止，再回到前台） */
    private ContainerActivity pickPark(PatrolActivity patrol, String name) {
        // A one-element array lets the lambda store the request it finds.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Ui.waitUntil(() -> (request[0] = parkListRequest(patrol)) != null);
        // The grid is paused and stopped while the list covers it, as the system would do.
        mPatrol.pause().stop();

        ContainerActivity list = Ui.startFrom(request[0].intent);
        Ui.waitUntil(() -> !fragmentOf(list).dataList().isEmpty());
        RecyclerView rows = fragmentOf(list).getRecyclerView();
        // Only rows already laid out are checked; if the name matches no row, the list does not
        // finish and the assertion below fails.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), R.id.park_list_name).equals(name)) {
                rows.getChildAt(i).performClick();
            }
        }
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();

        // The result goes back under the grid's own request intent before restart and resume, so
        // the grid reloads for the chosen park.
        shadowOf(patrol).receiveResult(request[0].intent, Activity.RESULT_OK, result);
        mPatrol.restart().resume();
        return list;
    }

    /** Robolectric 不绘制界面：抽屉的滑动由每帧绘制时的 computeScroll 推进，这里代为调用 */
    private static void frames(DrawerLayout drawer, BooleanSupplier condition) {
        Ui.waitUntil(() -> {
            // computeScroll moves the drawer's animation forward one step on each poll.
            drawer.computeScroll();
            return condition.getAsBoolean();
        });
    }

    private static TabParkView grid(PatrolActivity patrol) {
        return (TabParkView) patrol.getSupportFragmentManager().findFragmentByTag("park");
    }

    private static ParkListFragment fragmentOf(ContainerActivity list) {
        return (ParkListFragment) list.getSupportFragmentManager().findFragmentById(R.id.container_fragment_layout);
    }

    /** 宫格中名为 name 的车位格子 */
    private static View cell(PatrolActivity patrol, String name) {
        TabParkView grid = grid(patrol);
        // Scans for the name; a missing name runs off the end of the list and throws.
        int position = 0;
        while (!((ParkingSpaceObject) grid.dataList().get(position)).getTruckSpaceName().equals(name)) {
            position++;
        }
        // Scrolling and settling make sure a view holder is bound at that position before it is
        // read.
        grid.getRecyclerView().scrollToPosition(position);
        Ui.settle();
        return grid.getRecyclerView().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** 筛选菜单第 index 项的文字 */
    private static String filterText(ViewGroup menu, int index) {
        // Menu items are the children of the menu container's first child.
        return ((TextView) ((ViewGroup) menu.getChildAt(0)).getChildAt(index)).getText().toString();
    }
}
