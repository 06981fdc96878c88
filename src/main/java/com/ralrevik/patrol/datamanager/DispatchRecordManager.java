package com.ralrevik.patrol.datamanager;

/**
 * TODO(issue 6)
 */
public class DispatchRecordManager {
    private static DispatchRecordManager mInstance;

    public static synchronized DispatchRecordManager getInstance() {
        if (mInstance == null) {
            mInstance = new DispatchRecordManager();
        }
        return mInstance;
    }

    public int getUnhandleCount() {
        return 0;
    }

    public void release() {
        mInstance = null;
    }
}
