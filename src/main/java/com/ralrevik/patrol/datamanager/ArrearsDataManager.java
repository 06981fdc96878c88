/*
 * Creates one shared arrears-data object on first use; release() drops it so the next
 * getInstance() builds a fresh one.
 */
package com.ralrevik.patrol.datamanager;

/**
 * 欠费数据的管理器，退出登录时由“我的”页释放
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
