package com.ralrevik.patrol.datamanager;

/**
 * TODO(issue 6)
 */
public class ArrearsDataManager {
    private static ArrearsDataManager mInstance;

    public static synchronized ArrearsDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new ArrearsDataManager();
        }
        return mInstance;
    }

    public void release() {
        mInstance = null;
    }
}
