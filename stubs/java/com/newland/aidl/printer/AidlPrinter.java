// 替身：新大陆设备上的打印服务（AidlPrinter）。文字 "line" 打成一条分隔线；打印成功的文字和图片记到 printerstub.PaperRoll。
// 测试开关：静态字段 sStatus（默认 0）——getStatus() 返回它（1 缺纸、2 超温、3 忙）；非 0 时 startPrinter 回调 onError、不出纸
package com.newland.aidl.printer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import printerstub.PaperRoll;

public class AidlPrinter {
    public static int sStatus = 0;

    private final List<Object> mJob = new ArrayList<>();

    public int getStatus() {
        return sStatus;
    }

    public void addText(Bundle format, String text) {
        mJob.add("line".equals(text) ? "--------------------------------" : text);
    }

    public void addPicture(Bundle format, Bitmap bitmap) {
        mJob.add(PaperRoll.copy(bitmap));
    }

    public void startPrinter(AidlPrinterListener listener) throws RemoteException {
        List<Object> job = new ArrayList<>(mJob);
        mJob.clear();
        if (sStatus != 0) {
            listener.onError(sStatus, "打印机状态异常");
            return;
        }
        PaperRoll.print(job);
        listener.onFinish();
    }
}
