/*
 * Caches the park sections returned for the account and the one the inspector picked;
 * ParkListFragment refills the list and sets the selection.
 */
package com.ralrevik.patrol.datamanager;

import com.ralrevik.patrol.datamodel.ParkingObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 巡检员可见的停车路段及当前选中的路段
 */
public class ParkDataManager {
    private static ParkDataManager mInstance;
    /**
     * Callers refill it with clearArray() followed by one add() per section, in server order.
     */
    private final List<ParkingObject> mParkArray = new ArrayList<>();
    private ParkingObject mSelectPark;

    public static synchronized ParkDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new ParkDataManager();
        }
        return mInstance;
    }

    public void clearArray() {
        mParkArray.clear();
    }

    public void add(ParkingObject park) {
        mParkArray.add(park);
    }

    public void setSelectPark(ParkingObject park) {
        mSelectPark = park;
    }

    public ParkingObject getSelectPark() {
        return mSelectPark;
    }

    /**
     * Empties the list and the selection before dropping the instance, so old references see empty
     * state.
     */
    public void release() {
        mParkArray.clear();
        mSelectPark = null;
        mInstance = null;
    }
}
