// 替身：高德地图 SDK 的 MyLocationStyle。默认只报告定位不移动地图；LOCATION_TYPE_LOCATE 定位一次并把镜头移到定位点
package com.amap.api.maps.model;

public class MyLocationStyle {
    public static final int LOCATION_TYPE_LOCATE = 1;

    private int mType = 0;

    public MyLocationStyle myLocationType(int type) {
        mType = type;
        return this;
    }

    public int getMyLocationType() {
        return mType;
    }
}
