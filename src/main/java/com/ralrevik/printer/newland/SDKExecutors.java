/*
 * Holds one static flag, false at start; DeviceService.connect does nothing while it is false.
 */
package com.ralrevik.printer.newland;

/**
 * 新大陆 SDK 的线程池开关：打印界面创建时打开，离开时关闭；关闭后 DeviceService 不再连接设备
 */
public class SDKExecutors {
    private static boolean mThreadPoolRuning = false;

    public static void setThreadPoolRuning(boolean runing) {
        mThreadPoolRuning = runing;
    }

    public static boolean isThreadPoolRuning() {
        return mThreadPoolRuning;
    }
}
