package com.ralrevik.patrol.datamanager;

/**
 * TODO(issue 6)
 */
public class OrderWarningManager {
    private static OrderWarningManager mInstance;

    public static synchronized OrderWarningManager getInstance() {
        if (mInstance == null) {
            mInstance = new OrderWarningManager();
        }
        return mInstance;
    }

    public void release() {
        mInstance = null;
    }
}
