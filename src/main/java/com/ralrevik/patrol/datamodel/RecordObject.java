/*
 * Wraps one server JSON object as a list row and reads its fields by key. listOf() turns a
 * response's list array into records.
 */
package com.ralrevik.patrol.datamodel;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.base.OnContentFromServer;
import com.ralrevik.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表中的一条记录（上报、派遣、成员、欠费），字段照服务器返回的保存
 */
public class RecordObject implements MultiItemEntity, OnContentFromServer {
    /**
     * Starts as an empty object, so get() returns "" and isTrue() returns false before
     * getFromJSON() runs.
     */
    JSONObject mData = new JSONObject();

    /**
     * 回复 data 中 list 的每一条
     */
    public static List<RecordObject> listOf(JSONObject data) {
        List<RecordObject> records = new ArrayList<>();
        JSONArray array = data.optJSONArray(Constants.REQ_LIST);
        // A missing or non-array list gives an empty result rather than an error.
        for (int i = 0; array != null && i < array.length(); i++) {
            RecordObject record = new RecordObject();
            record.getFromJSON(array.optJSONObject(i));
            records.add(record);
        }
        return records;
    }

    @Override
    public void getFromJSON(JSONObject object) {
        // Stores the given object itself, so later changes to it show through get().
        mData = object;
    }

    public String get(String key) {
        return mData.optString(key);
    }

    public boolean isTrue(String key) {
        return mData.optBoolean(key);
    }

    @Override
    public int getItemType() {
        // Every record reports view type 0.
        return 0;
    }
}
