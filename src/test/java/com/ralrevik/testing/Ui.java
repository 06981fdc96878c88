package com.ralrevik.testing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrevik.AppBase;
import com.ralrevik.ContainerActivity;
import com.ralrevik.LoginActivity;
import com.ralrevik.R;
import com.ralrevik.patrol.PatrolActivity;
import com.ralrevik.patrol.datamodel.ParkingSpaceObject;
import com.ralrevik.patrol.tabfragment.TabParkView;
import com.ralrevik.utils.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * 测试里驱动界面：等待网络回调、读对话框、登录、代替相机
 */
public final class Ui {

    /** 推进主线程（含延时任务），直到条件成立 */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is 15 s of real time, whatever amount of looper time gets idled.
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        while (true) {
            // Moves the paused looper's clock forward 50 ms and runs every task that falls due,
            // including delayed ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The short real sleep gives background threads time to post to the main looper
                // before the next check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** 让已发出的请求都回来：推进一段时间 */
    public static void settle() {
        // Runs 20 rounds of 50 ms looper time plus a 15 ms real sleep, which comes to 1 s of
        // looper time and at least 0.3 s of wall time. It never checks whether the requests
        // actually finished.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** 等出现一个带消息的对话框，返回它的消息 */
    public static String awaitDialogMessage() {
        // The latest dialog is read again on every check, so a dialog that opens later replaces an
        // earlier empty one.
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing()
                && shadowOf(latestDialog()).getMessage() != null && shadowOf(latestDialog()).getMessage().length() > 0);
        return shadowOf(latestDialog()).getMessage().toString();
    }

    /** 点对话框的按钮（按钮的点击经由主线程的消息处理） */
    public static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** 把应用指向替身后台，并授予所有权限 */
    public static void useServer(String baseUrl) {
        AppBase.getInstance().getAppDatabase().edit().putString(Constants.TEST_SERVER_KEY, baseUrl).apply();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Constants.ALL_PERMISSIONS);
    }

    /** 从登录界面登录，返回登录后进入的界面 */
    public static Activity signIn(String user, String password) {
        // setup() takes the activity through create, start and resume and makes it visible.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // 启动记录是全局的：先丢掉之前的；之后仍在运行的界面打开的页面（ContainerActivity，如宫格的路段列表）也略过
        while (shadowOf(login).getNextStartedActivity() != null) { }
        ((EditText) login.findViewById(R.id.login_user_phone)).setText(user);
        ((EditText) login.findViewById(R.id.login_user_password)).setText(password);
        login.findViewById(R.id.login_sign_in_button).performClick();
        Intent next;
        // Each recorded ContainerActivity start is skipped by waiting again. For example, if
        // ContainerActivity and then PatrolActivity are recorded, the loop runs twice and returns
        // PatrolActivity. If no other activity is ever started, waitUntil throws after 15 s.
        do {
            waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
            next = shadowOf(login).getNextStartedActivity();
        } while (next.getComponent().getClassName().equals(ContainerActivity.class.getName()));
        return startFrom(next);
    }

    /** 按 Intent 启动界面（Robolectric 只记录 startActivity，不会真的打开） */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T startFrom(Intent intent) {
        assertNotNull(intent);
        try {
            // The cast is unchecked, so if T does not match the Intent's component, a
            // ClassCastException only appears at the caller's assignment.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** 在巡检的车位宫格里点泊位，返回打开的车位详情（ParkSpaceDetail） */
    public static ActivityController<ContainerActivity> openSpace(PatrolActivity patrol, String name) {
        patrol.findViewById(R.id.patrol_tab_park).performClick();
        // If no fragment carries the tag "park" after the tab click, grid is null and the wait
        // below throws a NullPointerException.
        TabParkView grid = (TabParkView) patrol.getSupportFragmentManager().findFragmentByTag("park");
        waitUntil(() -> spacePosition(grid, name) >= 0);
        int position = spacePosition(grid, name);
        RecyclerView list = grid.getRecyclerView();
        // The row must be laid out before findViewHolderForAdapterPosition can return its holder,
        // so the list scrolls to it and the looper runs the layout.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Builds the ContainerActivity from the Intent that the click recorded and returns the
        // controller, so the caller can drive its lifecycle further.
        return Robolectric.buildActivity(ContainerActivity.class, shadowOf(patrol).getNextStartedActivity()).setup();
    }

    /**
     * Scans the list in order and returns the index of the first space whose name equals the given
     * one, or -1 if there is none. Every item is cast to ParkingSpaceObject.
     */
    private static int spacePosition(TabParkView grid, String name) {
        for (int i = 0; i < grid.dataList().size(); i++) {
            if (((ParkingSpaceObject) grid.dataList().get(i)).getTruckSpaceName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** 代替相机：写下 temp.jpg，并以 RESULT_OK 回复拍照请求 */
    public static void answerCamera(Activity activity, int color) throws Exception {
        // If no start-for-result was recorded, the call returns null and reading .intent throws a
        // NullPointerException.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
            throw new AssertionError("not a camera request: " + request);
        }
        // Every pixel of the 640x480 bitmap gets the one colour before it is written to temp.jpg
        // in the external cache directory as a JPEG at quality 90.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(new File(activity.getExternalCacheDir(), "temp.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data Intent, so the activity has to read the image from the file.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
    }

    public static void answerCamera(Activity activity) throws Exception {
        // Uses dark grey as the default colour.
        answerCamera(activity, Color.DKGRAY);
    }

    private Ui() { }
}
