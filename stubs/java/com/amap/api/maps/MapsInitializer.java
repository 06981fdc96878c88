// 替身：高德地图 SDK 的 MapsInitializer，只记下隐私弹窗与同意的状态；未同意时占位地图不加载、不定位
package com.amap.api.maps;

import android.content.Context;

public class MapsInitializer {
    static boolean sPrivacyShown;
    static boolean sPrivacyAgreed;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        sPrivacyShown = isContains && isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        sPrivacyAgreed = isAgree;
    }

    static boolean ready() {
        return sPrivacyShown && sPrivacyAgreed;
    }
}
