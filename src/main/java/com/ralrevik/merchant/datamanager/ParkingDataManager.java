package com.ralrevik.merchant.datamanager;

/**
 * TODO(issue 8)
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
