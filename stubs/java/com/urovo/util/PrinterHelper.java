// 替身：优博讯手持机内置打印机的 PrinterHelper。打印成功的文字和图片记到 printerstub.PaperRoll。
// 测试开关：静态字段 sStatus（默认 0）——startPrint() 返回它，非 0 时不出纸；为 1 时 initPrint() 返回 false（找不到打印设备）
package com.urovo.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import printerstub.PaperRoll;

public class PrinterHelper {
    public static int sStatus = 0;

    private final List<Object> mJob = new ArrayList<>();

    public boolean initPrint(Context context) {
        return sStatus != 1;
    }

    public void addText(String text, int size, int align) {
        mJob.add(text);
    }

    // 走纸，不留内容
    public void feedLine(int lines) {
    }

    public void appendBitmap(Bitmap bitmap, int align) {
        mJob.add(PaperRoll.copy(bitmap));
    }

    public int startPrint() {
        if (sStatus == 0) {
            PaperRoll.print(mJob);
        }
        mJob.clear();
        return sStatus;
    }

    public void close() {
        mJob.clear();
    }
}
