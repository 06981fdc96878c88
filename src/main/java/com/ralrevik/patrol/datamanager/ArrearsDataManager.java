package com.ralrevik.patrol.datamanager;

import com.ralrevik.patrol.datamodel.RecordObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 催缴页已取到的欠费记录（按页追加）
 */
public class ArrearsDataManager {
    private static ArrearsDataManager mInstance;
    private final List<RecordObject> mArrearsArray = new ArrayList<>();

    public static synchronized ArrearsDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new ArrearsDataManager();
        }
        return mInstance;
    }

    public void clearArray() {
        mArrearsArray.clear();
    }

    public void add(RecordObject record) {
        mArrearsArray.add(record);
    }

    public void release() {
        mArrearsArray.clear();
        mInstance = null;
    }
}
