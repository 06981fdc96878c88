// 替身：高德地图 SDK 的 BitmapDescriptor，只记下图标的资源 id，由占位地图画出
package com.amap.api.maps.model;

public final class BitmapDescriptor {
    final int mResId;

    BitmapDescriptor(int resId) {
        mResId = resId;
    }
}
