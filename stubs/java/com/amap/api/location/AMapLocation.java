// 替身：高德定位 SDK 的 AMapLocation，就是一条系统定位结果，附带 errorCode(0)/errorInfo/locationType 附加信息
package com.amap.api.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
        Bundle extras = new Bundle();
        // Every result reports code 0 (success), whereas the real SDK sets a nonzero code when
        // locating fails.
        extras.putInt("errorCode", 0);
        extras.putString("errorInfo", "success");
        // 定位类型：1 = GPS，2 = 网络等其他来源
        extras.putInt("locationType", LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? 1 : 2);
        setExtras(extras);
    }
}
