/*
 * Holds every space of the current section plus the active filter index. Filtered lists and counts
 * are computed on each call by scanning all spaces; nothing is cached.
 */
package com.ralrevik.patrol.datamanager;

import com.ralrevik.patrol.datamodel.ParkingSpaceObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前路段的全部车位；getTargetArray 返回按筛选条件留下的车位
 */
public class ParkSpaceManager {
    // 筛选条件，下标即 setFilter 的参数
    public static final String[] FILTER_NAMES = {"全部", "占用", "空闲", "欠费", "离线"};

    private static ParkSpaceManager mInstance;
    private final List<ParkingSpaceObject> mSpaceArray = new ArrayList<>();
    /**
     * Defaults to 0, the "全部" filter, so an untouched manager returns every space.
     */
    private int mFilter;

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

    public void setFilter(int filter) {
        mFilter = filter;
    }

    public int getFilter() {
        return mFilter;
    }

    /**
     * Builds the full filtered list only to take its size; for example, 10 spaces with 3 taken
     * gives getCount(1) = 3.
     */
    public int getCount(int filter) {
        return getArray(filter).size();
    }

    public List<ParkingSpaceObject> getTargetArray() {
        return getArray(mFilter);
    }

    // 与宫格显示一致：占用/空闲看有无车辆，欠费看欠费，离线看设备是否在线
    private List<ParkingSpaceObject> getArray(int filter) {
        List<ParkingSpaceObject> result = new ArrayList<>();
        for (ParkingSpaceObject space : mSpaceArray) {
            // Filters overlap, so a taken space in arrears counts under both 1 and 3. An index
            // outside 0 to 4 matches nothing and yields an empty list.
            if (filter == 0 || (filter == 1 && space.isTaken()) || (filter == 2 && !space.isTaken())
                    || (filter == 3 && space.isArrears()) || (filter == 4 && !space.isOnline())) {
                result.add(space);
            }
        }
        return result;
    }
}
