// 替身：高德地图 SDK 的标记点动画基类；占位地图不播放动画，设置都不保留
package com.amap.api.maps.model.animation;

import android.view.animation.Interpolator;

public abstract class Animation {

    public void setInterpolator(Interpolator interpolator) {
    }

    public void setDuration(long duration) {
    }
}
