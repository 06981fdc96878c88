// 替身：高德地图 SDK 的 TranslateAnimation，把标记点按插值器移向目标点（由 Marker.startAnimation 执行）
package com.amap.api.maps.model.animation;

import com.amap.api.maps.model.LatLng;

public class TranslateAnimation extends Animation {
    public final LatLng target;

    public TranslateAnimation(LatLng target) {
        this.target = target;
    }
}
