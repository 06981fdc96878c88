// 替身：高德地图 SDK 的 CameraUpdateFactory，只有 zoomTo
package com.amap.api.maps;

public class CameraUpdateFactory {
    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(zoom);
    }
}
