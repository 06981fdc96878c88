// 替身：高德地图 SDK 的 Marker。跟随地图的经纬度位置，或 setPositionByPixels 后固定在屏幕像素上；由占位地图画出图标
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.animation.Animation;

public final class Marker {
    private final AMap mMap;
    private final View mMapView;
    private final MarkerOptions mOptions;
    private LatLng mPosition;
    private Point mPixel;

    public Marker(AMap map, View mapView, MarkerOptions options) {
        mMap = map;
        mMapView = mapView;
        mOptions = options;
        // The marker starts at the camera target, whereas a real marker takes its position from
        // the options.
        mPosition = map.getCameraPosition().target;
    }

    public void setPositionByPixels(int x, int y) {
        mPixel = new Point(x, y);
        mMapView.invalidate();
    }

    public LatLng getPosition() {
        return mPixel != null ? mMap.getProjection().fromScreenLocation(mPixel) : mPosition;
    }

    // 占位地图不播放标记点动画
    public void setAnimation(Animation animation) {
    }

    public void startAnimation() {
    }

    /** 占位地图调用：在标记的屏幕位置按锚点画出图标 */
    public void draw(Canvas canvas) {
        if (mOptions.mIcon == null) {
            return;
        }
        Drawable icon = mMapView.getContext().getDrawable(mOptions.mIcon.mResId);
        if (icon == null) {
            return;
        }
        int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 48;
        int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 48;
        Point p = mPixel != null ? mPixel : mMap.getProjection().toScreenLocation(mPosition);
        int left = Math.round(p.x - w * mOptions.mAnchorU);
        int top = Math.round(p.y - h * mOptions.mAnchorV);
        icon.setBounds(left, top, left + w, top + h);
        icon.draw(canvas);
    }
}
