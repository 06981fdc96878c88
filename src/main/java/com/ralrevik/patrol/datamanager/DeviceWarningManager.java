/*
 * Creates one shared device-warning object on first use; release() clears the static reference so
 * the next getInstance() call creates a new object.
 */
package com.ralrevik.patrol.datamanager;

/**
 * 设备告警的单例，退出登录时释放
 */
public class DeviceWarningManager {
    private static DeviceWarningManager mInstance;

    public static synchronized DeviceWarningManager getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceWarningManager();
        }
        return mInstance;
    }

    public void release() {
        mInstance = null;
    }
}
