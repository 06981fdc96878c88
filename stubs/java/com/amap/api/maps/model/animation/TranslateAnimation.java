// 替身：高德地图 SDK 的 TranslateAnimation（移向目标点的标记点动画；占位地图不播放）
package com.amap.api.maps.model.animation;

import com.amap.api.maps.model.LatLng;

public class TranslateAnimation extends Animation {

    public TranslateAnimation(LatLng target) {
    }
}
