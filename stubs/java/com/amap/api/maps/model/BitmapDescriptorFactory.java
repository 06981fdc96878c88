// 替身：高德地图 SDK 的 BitmapDescriptorFactory，只有 fromResource
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(resId);
    }
}
