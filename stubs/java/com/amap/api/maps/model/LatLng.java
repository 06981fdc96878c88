// 替身：高德地图 SDK 的 LatLng，一对经纬度
package com.amap.api.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Keeps both values as given, whereas AMap's LatLng wraps longitude into [-180, 180) and
     * clamps latitude to ±90.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
