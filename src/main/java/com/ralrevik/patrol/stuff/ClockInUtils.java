/*
 * Holds the location permissions that clock-in requests, and checks whether the device has either
 * GPS or network location turned on.
 */
package com.ralrevik.patrol.stuff;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

/**
 * 签到所需的权限与定位服务检查
 */
public class ClockInUtils {

    public static final String[] NEED_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    /**
     * 设备的定位服务（GPS 或网络定位）是否开启
     */
    public static boolean isLocServiceEnable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as disabled; either provider being enabled is enough.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
