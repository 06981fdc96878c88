/*
 * Static helpers shared across screens: debug logging, toasts and dialogs, photo downscaling,
 * black-and-white conversion for printing, plate checking, and lenient conversions of strings and
 * times. The converters catch every exception and return 0 rather than throw. The toast and
 * info-dialog helpers return quietly on a null context, so a caller can pass getActivity() from a
 * late callback.
 */
package com.ralrevik.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.ralrevik.R;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * 常用工具：日志、提示框、图片处理、格式转换
 */
public class Tools {

    // 普通车牌 7 位、新能源车牌 8 位；首位为省份简称
    private static final Pattern PLATE_PATTERN = Pattern.compile(
            "^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼使领][A-Z][A-HJ-NP-Z0-9]{4,5}[A-HJ-NP-Z0-9挂学警港澳]$");

    // 拍照后缩放的最大边长
    private static final int MAX_IMAGE_SIDE = 1280;

    public static void print(String tag, String msg) {
        // Debug level, so the output depends on the device log settings.
        Log.d(tag, msg);
    }

    public static void showInfoDialog(Context context, String msg) {
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .show();
    }

    public static void showShortToast(Context context, String msg) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showStandarDialog(Context context, String title, String msg, View.OnClickListener onConfirm) {
        // The two standard dialogs differ only in top colour: colorPrimary here, colorAccent in
        // showStandarDialog2.
        showConfirmDialog(context, R.color.colorPrimary, title, msg, onConfirm);
    }

    public static void showStandarDialog2(Context context, String title, String msg, View.OnClickListener onConfirm) {
        showConfirmDialog(context, R.color.colorAccent, title, msg, onConfirm);
    }

    private static void showConfirmDialog(Context context, int topColorRes, String title, String msg, View.OnClickListener onConfirm) {
        new LovelyStandardDialog(context)
                .setTopColorRes(topColorRes)
                .setIcon(R.drawable.ic_info_outline_black_24dp)
                .setIconTintColor(Color.WHITE)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("确定", onConfirm)
                .setNegativeButton("取消", null)
                .show();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no ConnectivityManager or no active network, the result is false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * 把相机拍下的大图按比例缩小后写入新文件
     */
    public static boolean BitmapScale(String srcPath, String dstPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        // A file that cannot be decoded gives no size, and the method returns false without
        // writing anything.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        int sample = 1;
        // Doubling stops once the longer side divided by sample is 1280 or less; for 4000x3000,
        // 4000, then 2000, are too big, and sample 4 gives 1000.
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_IMAGE_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        // The sample is always a power of two, so the decoder applies it as given.
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(dstPath)) {
            // Writes a JPEG at quality 80 to dstPath, replacing that file; the result is the
            // compress result. srcPath is only read.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Runs after the stream is closed, on success and on failure alike, so the decoded
            // bitmap is always released here.
            bitmap.recycle();
        }
    }

    public static Bitmap BitmapScale(Bitmap bitmap, Size size) {
        // Scales to exactly the given size; the aspect ratio is not kept, and filtering smooths
        // the result.
        return Bitmap.createScaledBitmap(bitmap, size.getWidth(), size.getHeight(), true);
    }

    /**
     * 二值化（打印用），返回新的黑白图
     */
    public static Bitmap binaryBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // Luma weights per thousand: pure red (255,0,0) gives 255 * 299 / 1000 = 76, which is
            // black.
            int gray = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            // Pixels more than half transparent become white, as do pixels with gray above 128;
            // exactly 128 becomes black.
            pixels[i] = (Color.alpha(p) < 128 || gray > 128) ? Color.WHITE : Color.BLACK;
        }
        // Returns a new bitmap; the input is not changed.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    public static boolean checkPlateValid(String plate) {
        return plate != null && PLATE_PATTERN.matcher(plate).matches();
    }

    public static int dpToPx(Context context, int dp) {
        // The result is cut to an int, so 10 dp at density 1.5 gives 15 and 1 dp at density 1.75
        // gives 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" 转毫秒，无法解析时为 0
     */
    public static long formatTime(String time) {
        try {
            // Parsed in the device's default time zone; text in another format, such as "abc",
            // gives 0.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 金额（元）保留两位小数
     */
    public static String getCostYuan(String money) {
        // "12.3" becomes "12.30"; text that cannot be parsed becomes "0.00".
        return String.format("%.2f", numStringToFloat(money));
    }

    public static boolean isStringNotBlank(String str) {
        // Whitespace alone counts as blank: "  " gives false.
        return str != null && str.trim().length() > 0;
    }

    public static float numStringToFloat(String str) {
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            return 0;
        }
    }

    public static int stringToInt(String str) {
        try {
            // Only whole numbers parse; "12.5" and "" give 0.
            return Integer.parseInt(str);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * 时长：x天x小时x分钟
     */
    public static String timeFormat2(long millis) {
        // Negative spans count as 0. For 90,061,000 ms: 1501 minutes, 1 day, 1501 / 60 % 24 = 1
        // hour, 1 minute, which is "1天1小时1分钟".
        long minutes = Math.max(millis, 0) / 60000;
        long days = minutes / (24 * 60);
        long hours = minutes / 60 % 24;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("天");
        }
        // Hours are shown whenever days are, even at zero ("1天0小时5分钟"); under an hour only minutes
        // appear.
        if (days > 0 || hours > 0) {
            sb.append(hours).append("小时");
        }
        sb.append(minutes % 60).append("分钟");
        return sb.toString();
    }

    /**
     * 车位格子里的短时长：HH:mm
     */
    public static String timeFormat3(long millis) {
        long minutes = Math.max(millis, 0) / 60000;
        // Hours are not capped at 24: 65 minutes gives "01:05" and 1500 minutes gives "25:00".
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }
}
