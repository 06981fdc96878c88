/*
 * Keeps the latest AMap fix and, while reporting is on, POSTs it to the server at a fixed
 * interval. prepareLocation has to run first: it starts the location client, and the client's
 * listener overwrites mLatestLocation on each update. startReportLocation asks the server for the
 * interval, then schedules mReportTask on a main-thread handler; the task reports and re-posts
 * itself until stopReportLocation clears isReporting and removes it. destroy also releases the
 * client and forgets the last fix.
 */
package com.ralrevik.patrol.stuff;

import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralrevik.AppBase;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import org.json.JSONObject;

/**
 * 签到定位：签到前开始定位，签到后按服务器给的频率（秒）上报最新位置，签出时停止
 */
public class ClockIn {
    /**
     * Bound to the main looper, so mReportTask always runs on the UI thread, whatever thread calls
     * schedule.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AMapLocationClient mLocationClient;
    private AMapLocation mLatestLocation;
    /**
     * Both the task and schedule check this flag, so a stop that happens while the interval
     * request is still pending still prevents any further reports.
     */
    private boolean isReporting;
    // 上报间隔（秒），服务器未给出时用它
    private int iFrequency = 30;

    private final Runnable mReportTask = new Runnable() {
        @Override
        public void run() {
            if (!isReporting) {
                return;
            }
            // With no fix yet (prepareLocation not called, or no callback so far), this round is
            // skipped but the loop keeps going.
            if (mLatestLocation != null) {
                reportLocation(mLatestLocation);
            }
            // The interval is read again on every run; with 30 it waits 30 * 1000L = 30000 ms, and
            // the L keeps the product a long.
            mHandler.postDelayed(this, iFrequency * 1000L);
        }
    };

    public void prepareLocation() {
        // The client is created once and reused; later calls only start location again.
        if (mLocationClient == null) {
            mLocationClient = new AMapLocationClient(AppBase.getInstance());
            mLocationClient.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation location) {
                    mLatestLocation = location;
                }
            });
        }
        mLocationClient.startLocation();
    }

    public AMapLocation getLatestLocation() {
        return mLatestLocation;
    }

    /**
     * 先取上报频率，再定时上报
     */
    public void startReportLocation() {
        // Set before the request so that schedule sees it when the response arrives; a stop during
        // the request still wins.
        isReporting = true;
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.GET_CLOCK_IN_INTERVAL)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, AppBase.getInstance().getAccount().getToken())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject data = response.optJSONObject(Constants.REQ_DATA);
                        if (response.optString(Constants.REQ_CODE).equals(Constants.RESPONSE_OK) && data != null) {
                            // A missing or non-numeric frequency keeps the current value, which is
                            // 30 by default or whatever an earlier call set.
                            iFrequency = data.optInt("frequency", iFrequency);
                        }
                        schedule();
                    }

                    @Override
                    public void onError(ANError error) {
                        Tools.print("xy", String.format("Error Code = %d", error.getErrorCode()));
                        // Scheduling happens on failure too, so reporting still starts, at the
                        // previous interval.
                        schedule();
                    }
                });
    }

    private void schedule() {
        // Removing first means repeated startReportLocation calls leave a single pending task, not
        // several loops.
        mHandler.removeCallbacks(mReportTask);
        if (isReporting) {
            // The first report is sent one full interval after the start, not at once.
            mHandler.postDelayed(mReportTask, iFrequency * 1000L);
        }
    }

    private void reportLocation(AMapLocation loc) {
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.UPDATE_LOCATION)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, AppBase.getInstance().getAccount().getToken())
                .addBodyParameter("longitude", String.valueOf(loc.getLongitude()))
                .addBodyParameter("latitude", String.valueOf(loc.getLatitude()))
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", Constants.UPDATE_LOCATION + response.toString());
                    }

                    @Override
                    public void onError(ANError error) {
                        Tools.print("xy", String.format("Error Code = %d", error.getErrorCode()));
                    }
                });
    }

    /**
     * 停止上报和定位
     */
    public void stopReportLocation() {
        isReporting = false;
        mHandler.removeCallbacks(mReportTask);
        // Stopping keeps the client and the last fix, so prepareLocation can start the same client
        // again.
        if (mLocationClient != null) {
            mLocationClient.stopLocation();
        }
    }

    public void destroy() {
        stopReportLocation();
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
            // Cleared so that the next prepareLocation builds a new client.
            mLocationClient = null;
        }
        mLatestLocation = null;
    }
}
