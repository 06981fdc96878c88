/*
 * Keeps one static AidlPrinter shared by all instances. connect creates it only while the
 * SDKExecutors flag is on, disconnect drops it, and getPrinter returns null before a connect and
 * after a disconnect.
 */
package com.ralrevik.printer.newland;

import android.content.Context;

import com.newland.aidl.printer.AidlPrinter;

/**
 * 新大陆设备服务：连接设备上的打印服务，连接后 getPrinter() 取得打印机，断开后为 null
 */
public class DeviceService {
    private static AidlPrinter mPrinter;

    // 打印服务随设备常驻，连接时不需要 context
    public DeviceService(Context context) {
    }

    public void connect() {
        // 线程池未打开时不连接
        if (!SDKExecutors.isThreadPoolRuning()) {
            return;
        }
        // Repeated connects keep the existing printer.
        if (mPrinter == null) {
            mPrinter = new AidlPrinter();
        }
    }

    public void disconnect() {
        mPrinter = null;
    }

    public boolean isConnected() {
        return mPrinter != null;
    }

    public static AidlPrinter getPrinter() {
        return mPrinter;
    }
}
