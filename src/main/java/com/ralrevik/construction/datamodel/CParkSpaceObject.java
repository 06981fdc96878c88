package com.ralrevik.construction.datamodel;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.R;
import com.ralrevik.base.OnContentFromServer;

import org.json.JSONObject;

/**
 * TODO(issue 9)
 */
public class CParkSpaceObject implements MultiItemEntity, OnContentFromServer {
    String id;
    String spaceName;
    int deviceType;

    @Override
    public void getFromJSON(JSONObject object) {
    }

    public String getSpaceName() {
        return spaceName;
    }

    public String getId() {
        return id;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getStatusColorRes() {
        return R.color.color_gray;
    }

    public static CharSequence getStatusStr(int deviceType) {
        return "";
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
