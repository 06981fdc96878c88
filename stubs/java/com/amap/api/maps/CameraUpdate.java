// 替身：高德地图 SDK 的 CameraUpdate，只带一个缩放级别
package com.amap.api.maps;

public final class CameraUpdate {
    final float mZoom;

    CameraUpdate(float zoom) {
        mZoom = zoom;
    }
}
