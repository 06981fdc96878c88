/*
 * A park space from the construction search results, filled from server JSON. Its device type sets
 * both the status colour and the status label. Every instance uses the single list row type 0.
 */
package com.ralrevik.construction.datamodel;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.R;
import com.ralrevik.base.OnContentFromServer;

import org.json.JSONObject;

/**
 * 施工客户端搜索到的泊位：泊位号和所绑设备的类型（0 未绑定设备，1 地磁，2 视频桩）
 */
public class CParkSpaceObject implements MultiItemEntity, OnContentFromServer {
    String id;
    String spaceName;
    int deviceType;

    @Override
    public void getFromJSON(JSONObject object) {
        id = object.optString("id");
        spaceName = object.optString("spaceName");
        // optInt gives 0 when the field is missing, which reads as no bound device.
        deviceType = object.optInt("deviceType");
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

    // 状态颜色随设备类型
    public int getStatusColorRes() {
        switch (deviceType) {
            case 1:
                return R.color.color_green;
            case 2:
                return R.color.colorPrimary;
            default:
                return R.color.color_gray;
        }
    }

    /**
     * Static, so callers pass the type in. Only 1 and 2 have their own labels; every other value,
     * including 0, gets the unbound label.
     */
    public static CharSequence getStatusStr(int deviceType) {
        switch (deviceType) {
            case 1:
                return "地磁";
            case 2:
                return "视频桩";
            default:
                return "未绑定设备";
        }
    }

    @Override
    public int getItemType() {
        return 0;
    }
}
