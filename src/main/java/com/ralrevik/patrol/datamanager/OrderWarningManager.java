/*
 * Creates one shared order-warning object on first use; release() clears the static reference so
 * the next getInstance() call creates a new object.
 */
package com.ralrevik.patrol.datamanager;

/**
 * 订单告警的单例，退出登录时释放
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
