// 替身：高德地图 SDK 的 Projection。以视图中心为镜头目标点，按当前缩放级别做屏幕像素与经纬度的线性换算，两个方向互逆
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    // 每个像素对应的度数：缩放级别每加 1，比例放大一倍
    private double degreesPerPixel() {
        // The mapping is linear in degrees on both axes, unlike the real map's Mercator
        // projection, which stretches latitude away from the equator.
        return 360.0 / (256 * Math.pow(2, mCamera.zoom));
    }

    public Point toScreenLocation(LatLng latLng) {
        double d = degreesPerPixel();
        int x = (int) Math.round(mWidth / 2.0 + (latLng.longitude - mCamera.target.longitude) / d);
        int y = (int) Math.round(mHeight / 2.0 - (latLng.latitude - mCamera.target.latitude) / d);
        return new Point(x, y);
    }

    public LatLng fromScreenLocation(Point point) {
        double d = degreesPerPixel();
        return new LatLng(mCamera.target.latitude - (point.y - mHeight / 2.0) * d,
                mCamera.target.longitude + (point.x - mWidth / 2.0) * d);
    }
}
