// 替身：高德地图 SDK 的 UiSettings，占位地图没有手势和按钮，设置不起作用
package com.amap.api.maps;

/**
 * Every setter here does nothing, whereas the real settings toggle the map's controls and
 * gestures.
 */
public class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
