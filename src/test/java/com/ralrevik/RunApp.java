/*
 * A runnable entry rather than a check. start resolves the launcher activity through the package
 * manager, opens it with Ui.startFrom and passes it to save. save lays the decor view out at a
 * fixed 720×1280 and writes a PNG under target/screens.
 */
package com.ralrevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralrevik.testing.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * README 的启动命令：在 Robolectric 中打开清单里的启动界面，连到正在运行的替身后台，
 * 把屏幕（720×1280 像素）存成 PNG 并打印路径。可选 -Duser= -Dpassword= 先登录，存下登录后最上层的界面。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

    @Test
    public void start() throws Exception {
        // The server system property overrides the default local address for every request the app
        // makes.
        Ui.useServer(System.getProperty("server", "http://127.0.0.1:8080"));

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first launcher match; if the manifest declares none, get(0) throws.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // Gives the intent an explicit component naming the resolved activity.
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        Activity activity = Ui.startFrom(main);
        save(activity, "start");

        String user = System.getProperty("user", "");
        // An empty or missing user property skips sign-in, so only the start screen is saved.
        if (user.length() > 0) {
            Activity client = Ui.signIn(user, System.getProperty("password", "123456"));
            Ui.settle();
            // 客户端打开的页面（如没有已存路段时的路段列表）盖在它上面
            Intent top = shadowOf(client).getNextStartedActivity();
            if (top != null) {
                client = Ui.startFrom(top);
                Ui.settle();
            }
            save(client, "signed-in");
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the view tree to the bitmap size whatever window Robolectric
        // created. 720×1280 is 360×640 dp at the xhdpi factor of 2, matching the @Config
        // qualifiers.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates target/screens when it
        // is missing.
        File file = new File("target/screens/" + name + ".png").getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved: " + file);
    }
}
