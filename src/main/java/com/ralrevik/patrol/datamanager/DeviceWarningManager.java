package com.ralrevik.patrol.datamanager;

/**
 * TODO(issue 6)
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
