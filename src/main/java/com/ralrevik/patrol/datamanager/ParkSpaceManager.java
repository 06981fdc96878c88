package com.ralrevik.patrol.datamanager;

import com.ralrevik.patrol.datamodel.ParkingSpaceObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前路段的全部车位；getTargetArray 返回按筛选条件留下的车位
 */
public class ParkSpaceManager {
    private static ParkSpaceManager mInstance;
    private final List<ParkingSpaceObject> mSpaceArray = new ArrayList<>();

    public static synchronized ParkSpaceManager getInstance() {
        if (mInstance == null) {
            mInstance = new ParkSpaceManager();
        }
        return mInstance;
    }

    public void clearArray() {
        mSpaceArray.clear();
    }

    public void add(ParkingSpaceObject space) {
        mSpaceArray.add(space);
    }

    public List<ParkingSpaceObject> getTargetArray() {
        return new ArrayList<>(mSpaceArray);
    }
}
