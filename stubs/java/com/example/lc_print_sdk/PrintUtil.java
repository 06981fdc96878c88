// 替身：PDA 内置打印机的 PrintUtil（全为静态方法）。start() 后经 PrinterBinderListener.onPrintCallback 报告结果，打印成功的文字和图片记到 printerstub.PaperRoll。
// 测试开关：静态字段 sState（默认 0）——start() 把它交给 onPrintCallback（0 完成、2 失败、1/3 缺纸），非 0 时不出纸；
// 为 -1 时表示没有打印机：getInstance 取不到实例，setUnwindPaperLen 抛 NullPointerException
package com.example.lc_print_sdk;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import printerstub.PaperRoll;

public class PrintUtil {
    public static int sState = 0;

    public interface PrinterBinderListener {
        void onVersion(String version);

        void onPrintCallback(int state);
    }

    private static PrintUtil sInstance;
    private static PrinterBinderListener sListener;
    private static final List<Object> sJob = new ArrayList<>();

    public static PrintUtil getInstance(Context context) {
        sInstance = sState == -1 ? null : (sInstance != null ? sInstance : new PrintUtil());
        return sInstance;
    }

    // 走纸长度不影响票据内容；没有打印机时抛 NullPointerException
    public static void setUnwindPaperLen(int len) {
        if (sInstance == null) {
            throw new NullPointerException("no printer");
        }
    }

    public static void printEnableMark(boolean enable) {
    }

    public static void setPrintEventListener(PrinterBinderListener listener) {
        sListener = listener;
    }

    public static void printConcentration(int concentration) {
    }

    public static void printTextBold(boolean bold) {
    }

    // 走纸若干行，不留内容
    public static void printLine(int lines) {
    }

    public static void printText(int align, int size, boolean bold, boolean underline, String text) {
        sJob.add(text);
    }

    public static void printBitmap(int align, Bitmap bitmap) {
        sJob.add(PaperRoll.copy(bitmap));
    }

    public static void start() {
        List<Object> job = new ArrayList<>(sJob);
        sJob.clear();
        if (sState == 0) {
            PaperRoll.print(job);
        }
        if (sListener != null) {
            sListener.onPrintCallback(sState);
        }
    }
}
