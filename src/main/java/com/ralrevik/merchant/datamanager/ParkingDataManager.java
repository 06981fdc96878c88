/*
 * A lazily created process-wide instance. release drops it so the next getInstance builds a fresh
 * one, while references already held keep pointing to the old object.
 */
package com.ralrevik.merchant.datamanager;

/**
 * 商户客户端的数据；退出登录时释放，下一个账号从头开始
 */
public class ParkingDataManager {
    private static ParkingDataManager mInstance;

    public static synchronized ParkingDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new ParkingDataManager();
        }
        return mInstance;
    }

    public void release() {
        mInstance = null;
    }
}
