// 替身：高德地图 SDK 的 AMap（地图控制器）。镜头、标记点和监听都是真的；“我的位置”改用定位替身（系统 LocationManager）
package com.amap.api.maps;

import android.location.Location;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final MapView mMapView;
    private final UiSettings mUiSettings = new UiSettings();
    final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 10);
    private boolean mLoaded;
    private OnMapLoadedListener mLoadedListener;
    private OnCameraChangeListener mCameraListener;
    private OnMyLocationChangeListener mMyLocationListener;

    private MyLocationStyle mLocationStyle;
    private boolean mLocationEnabled;
    private boolean mCentred;
    private AMapLocationClient mLocationClient;

    AMap(MapView mapView) {
        mMapView = mapView;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Projection getProjection() {
        return new Projection(mCamera, mMapView.getWidth(), mMapView.getHeight());
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mLoadedListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mMyLocationListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        // Only the update's zoom is applied and the target stays where it is, whereas the real
        // SDK's camera updates can also move the target.
        moveCameraTo(new CameraPosition(mCamera.target, update.mZoom));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, mMapView, options);
        mMarkers.add(marker);
        mMapView.invalidate();
        return marker;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        mLocationStyle = style;
        restartLocation();
    }

    public void setMyLocationEnabled(boolean enabled) {
        mLocationEnabled = enabled;
        restartLocation();
    }

    // MapView 第一次布局完成后调用：地图“加载完成”
    void onLaidOut() {
        if (mLoaded || !MapsInitializer.ready()) {
            return;
        }
        mLoaded = true;
        mMapView.post(new Runnable() {
            @Override
            public void run() {
                if (mLoadedListener != null) {
                    mLoadedListener.onMapLoaded();
                }
            }
        });
    }

    private void moveCameraTo(CameraPosition position) {
        mCamera = position;
        mMapView.invalidate();
        if (mCameraListener != null) {
            mCameraListener.onCameraChange(position);
            mCameraListener.onCameraChangeFinish(position);
        }
    }

    // 定位样式或开关改变后重新定位；关闭、未设样式或未同意隐私时停止
    private void restartLocation() {
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
            mLocationClient = null;
        }
        if (!mLocationEnabled || mLocationStyle == null || !MapsInitializer.ready()) {
            return;
        }
        mCentred = false;
        mLocationClient = new AMapLocationClient(mMapView.getContext());
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                if (mLocationStyle.getMyLocationType() == MyLocationStyle.LOCATION_TYPE_LOCATE && !mCentred) {
                    mCentred = true;
                    moveCameraTo(new CameraPosition(new LatLng(location.getLatitude(), location.getLongitude()), mCamera.zoom));
                }
                if (mMyLocationListener != null) {
                    mMyLocationListener.onMyLocationChange(location);
                }
            }
        });
        mLocationClient.startLocation();
    }
}
