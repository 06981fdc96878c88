package com.ralrevik.patrol.stuff;

import com.amap.api.location.AMapLocation;

/**
 * TODO(issue 6)
 */
public class ClockIn {

    public void prepareLocation() {
    }

    public AMapLocation getLatestLocation() {
        return null;
    }

    public void startReportLocation() {
    }

    public void stopReportLocation() {
    }

    public void destroy() {
    }
}
