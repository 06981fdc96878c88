/*
 * Lets the user place a new parking space by panning an AMap map under a fixed center pin, then
 * posts its coordinates to the construction server, optionally with a scanned device IMEI and a
 * direction code. Creation reads the park ID from the intent, builds the views, wires the map and
 * then hands the saved state to the MapView, whose lifecycle is forwarded from this activity. Each
 * time the camera stops, the pin bounces and the camera center is written into the longitude and
 * latitude fields, which the add menu item later reads. The QR scanner result fills the IMEI
 * field, and the spinner position is turned into a direction code before the request is sent.
 */
package com.ralrevik.construction.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatSpinner;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.animation.Animation;
import com.amap.api.maps.model.animation.TranslateAnimation;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.king.zxing.CaptureActivity;
import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.base.BaseActivity;
import com.ralrevik.patrol.stuff.ClockInUtils;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AddParkSpaceActivity extends BaseActivity implements AMap.OnMyLocationChangeListener {
    ActionBar mActionBar;
    MapView mMapView;
    AMap mAmap;
    UiSettings mUiSettings;

    /**
     * Pinned to screen pixels once the map has loaded; it stays null until then, so
     * startJumpAnimation does nothing before load.
     */
    Marker screenMarker = null;
    AppCompatSpinner mDirectSpinner;
    EditText et_longitude;
    EditText et_latitude;
    EditText et_imei;

    RxPermissions mPermission;
    private MyLocationStyle myLocationStyle;
    /**
     * Park the new space belongs to, sent as parkId; it is null if the launching intent has no
     * such extra.
     */
    String parkID;

    /**
     * Shared by both coordinate fields; returning false leaves the keyboard action to the field's
     * default handling.
     */
    private TextView.OnEditorActionListener mEditorAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The AMap privacy consent calls run before setupViews inflates the MapView, because the
        // SDK needs consent recorded before a map is used.
        MapsInitializer.updatePrivacyShow(this, true, true);
        MapsInitializer.updatePrivacyAgree(this, true);

        parkID = getIntent().getStringExtra(Constants.K_PARK_ID);

        setupViews();
        initialDatas();
        // Hands the saved state to the MapView; its map object was already fetched and configured
        // in initialDatas.
        mMapView.onCreate(savedInstanceState);
    }

    @Override
    public void setupViews() {
        setContentView(R.layout.create_park_space_layout);
        mActionBar = getSupportActionBar();
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        et_longitude = findViewById(R.id.create_park_space_longitude);
        et_longitude.setOnEditorActionListener(mEditorAction);

        et_latitude = findViewById(R.id.create_park_space_latitude);
        et_latitude.setOnEditorActionListener(mEditorAction);

        et_imei = findViewById(R.id.create_park_space_imei);

        mDirectSpinner = findViewById(R.id.create_park_space_direction_spinner);
        mMapView = findViewById(R.id.create_park_space_map);
    }

    @Override
    public void initialDatas() {
        mAmap = mMapView.getMap();
        myLocationStyle = new MyLocationStyle();
        mAmap.setMyLocationStyle(myLocationStyle);
        // Turns on the location layer with a default style; the locate type is applied only after
        // the permission request below succeeds.
        mAmap.setMyLocationEnabled(true);

        mUiSettings = mAmap.getUiSettings();//实例化UiSettings类对象
        mUiSettings.setMyLocationButtonEnabled(true); //显示默认的定位按钮
        // Rotation and tilt stay off so the map remains flat and north-up, keeping the pixel
        // offsets used for the pin and its bounce straightforward.
        mUiSettings.setRotateGesturesEnabled(false);
        mUiSettings.setTiltGesturesEnabled(false);
        mAmap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                // The pin is added only after load, when the camera target and projection can be
                // turned into screen pixels.
                addMarkerInScreenCenter();
                mAmap.moveCamera(CameraUpdateFactory.zoomTo(17));
            }
        });
        mAmap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                startJumpAnimation();
                // Locale.US keeps a dot as the decimal separator, and %f prints six decimals, e.g.
                // 116.397128; this text is exactly what gets posted as the coordinate.
                et_longitude.setText(String.format(Locale.US, "%f", cameraPosition.target.longitude));
                et_latitude.setText(String.format(Locale.US, "%f", cameraPosition.target.latitude));
            }
        });
        mAmap.setOnMyLocationChangeListener(this);

        mPermission = new RxPermissions(this);
        // The request emits one Boolean that is true only if every requested permission is
        // granted; a denial shows a toast and leaves the default style.
        mPermission.request(ClockInUtils.NEED_PERMISSIONS).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) throws Throwable {
                if (granted) {
                    // 用户已经同意该权限
                    mAmap.setMyLocationStyle(myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE));
                } else {
                    Tools.showShortToast(AddParkSpaceActivity.this, "请先开启位置权限");
                }
            }
        });

    }

    public void OnIDScannerAction(View view){
        Intent i = new Intent(this, CaptureActivity.class);
        startActivityForResult(i, 0);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 确保从扫描界面回传过来的数据
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return for request code 0, the code used by OnIDScannerAction, fills
        // the IMEI; a cancelled scan leaves the field unchanged.
        if (resultCode == Activity.RESULT_OK &&  requestCode == 0){
            String result = data.getStringExtra("SCAN_RESULT");

            et_imei.setText(result);
        }
    }

    //在屏幕中心添加一个 Marker
    private void addMarkerInScreenCenter() {
        // Converts the current camera target to pixels so the pin starts exactly over the map
        // center and then stays fixed on screen while the map moves.
        LatLng latLng = mAmap.getCameraPosition().target;
        Point screenPosition = mAmap.getProjection().toScreenLocation(latLng);
        screenMarker = mAmap.addMarker(new MarkerOptions()
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.purple_pin)));
        //设置 Marker 在屏幕上,不跟随地图移动
        screenMarker.setPositionByPixels(screenPosition.x, screenPosition.y);
    }

    @Override
    public void onUpdateUI() {

        // Forwards resume to the MapView, paired with onPause, which pauses it.
        mMapView.onResume();
    }

    //屏幕中心 Marker 的跳动动画
    public void startJumpAnimation() {

        if (screenMarker != null) {
            //根据屏幕距离计算需要移动的目标点
            final LatLng latLng = screenMarker.getPosition();
            Point point = mAmap.getProjection().toScreenLocation(latLng);
            // Aims the bounce 125 dp above the pin, e.g. 250 pixels at density 2.0, then converts
            // back to a LatLng because TranslateAnimation takes a map position.
            point.y -= dip2px(this, 125);
            LatLng target = mAmap.getProjection().fromScreenLocation(point);
            //使用 TranslateAnimation,填写一个需要移动的目标点
            Animation animation = new TranslateAnimation(target);
            // The curve goes from 0 up to 0.5 at mid-time and back to 0, so the pin rises about
            // half of the 125 dp offset and lands where it started: input 0.25 gives 0.375, 0.5
            // gives 0.5, 0.75 gives about 0.067 and 1 gives 0.
            animation.setInterpolator(new Interpolator() {
                @Override
                public float getInterpolation(float input) {
                    // 模拟重加速度的interpolator
                    if(input <= 0.5) {
                        return (float) (0.5f - 2 * (0.5 - input) * (0.5 - input));
                    } else {
                        return (float) (0.5f - Math.sqrt((input - 0.5f)*(1.5f - input)));
                    }
                }
            });
            //整个移动所需要的时间
            animation.setDuration(600);
            //设置动画
            screenMarker.setAnimation(animation);
            //开始动画
            screenMarker.startAnimation();

        }
    }

    private static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 125 dp at density 1.5 is 187.5
        // + 0.5 = 188, at 3.0 it is 375.5, truncated to 375.
        return (int) (dpValue * scale + 0.5f);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cpark_space_create_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.create_park_space_add){
            String strLongitude = et_longitude.getText().toString();
            String strLatitude = et_latitude.getText().toString();
            // Empty coordinates block the request and return false; the fields are normally filled
            // by the camera listener but can also be edited by hand.
            if (strLongitude.length() <= 0 || strLatitude.length() <= 0){
                Tools.showInfoDialog(this, "经纬度不能为空!");
                return false;
            }

            String imei = et_imei.getText().toString();
            int iDirection = mDirectSpinner.getSelectedItemPosition();
            // Spinner position 0 maps to 0, meaning no direction; positions 1 to 4 become 11, 12,
            // 21 and 22.
            iDirection = getCameraType(iDirection);
            // Device binding is all-or-nothing: with both IMEI and direction missing, the space is
            // created without a device; with only one missing, the dialog is shown and the event
            // falls through to the superclass.
            if (imei.length() <= 0 || iDirection == 0){
                if (imei.length() <= 0 && iDirection == 0){
                    addParkSpace(parkID, strLongitude, strLatitude, null, null);

                    return true;
                }
                Tools.showInfoDialog(this, "请完善绑定设备信息！");
            }else{
                addParkSpace(parkID, strLongitude, strLatitude, imei, String.valueOf(iDirection));

                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only logs the error code, message and location type from the extras; it never moves the
     * camera or touches the fields.
     */
    @Override
    public void onMyLocationChange(Location location) {
        // 定位回调监听
        if(location != null) {
            Bundle bundle = location.getExtras();
            if(bundle != null) {
                int errorCode = bundle.getInt("errorCode");
                String errorInfo = bundle.getString("errorInfo");
                // 定位类型，可能为GPS WIFI等
                int locationType = bundle.getInt("locationType");
                Log.e("amap","定位信息， code: " + errorCode + " errorInfo: " + errorInfo + " locationType: " + locationType );
            } else {
                Log.e("amap","定位信息， bundle is null ");
            }

        } else {
            Log.e("amap","定位失败");
        }

    }

    /**
     * Posts parkId and the coordinate strings as form fields with the account token in the auth
     * header; imei and direction are added only when both are non-null, which matches the
     * no-device call above.
     */
    private void addParkSpace(String parkId, String strLongitude, String strLatitude, String imei, String strDirection){
        LovelyProgressDialog loadingDlg = new LovelyProgressDialog(this);
        loadingDlg.setTopColorRes(R.color.colorPrimary)
                .setTitle("创建泊位中...")
                .setIcon(R.drawable.ic_cast_connected_24)
                .setIconTintColor(Color.WHITE)
                .show();

        String token = AppBase.getInstance().getAccount().getToken();
        Map<String, String> params = new HashMap();
        params.put("parkId", parkId);
        params.put("longitude", strLongitude);
        params.put("latitude", strLatitude);
        if (imei != null && strDirection != null){
            params.put("imei", imei);
            params.put("direction", strDirection);
        }
        Rx2AndroidNetworking.post(Constants.BASE_URL_CONSTRUCTION() + Constants.INSTALL_ADD_TRUCK_SPACE)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .addBodyParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", "fetchParkSelectedList" + response.toString());
                        String resp_code = response.optString(Constants.REQ_CODE);
                        // The progress dialog is closed before branching, so every response
                        // outcome removes it.
                        loadingDlg.dismiss();
                        if (resp_code.equals(Constants.RESPONSE_OK)) {
                            new LovelyStandardDialog(AddParkSpaceActivity.this)
                                    .setTopColorRes(R.color.colorPrimary)
                                    .setTitle("结果提示")
                                    .setIcon(R.drawable.ic_info_outline_black_24dp)
                                    .setIconTintColor(Color.WHITE)
                                    .setMessage("泊位创建成功！")
                                    .setPositiveButton("确定", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Confirming closes the activity, while the second
                                            // button only dismisses the dialog and keeps the
                                            // fields so another space can be created.
                                            finish();
                                        }
                                    })
                                    .setNegativeButton("继续创建", null)
                                    .show();
                        } else if (resp_code.equals(Constants.RESPONSE_LOGIN_EXPIRE)){
                            // An expired login goes back to the login flow instead of showing the
                            // server message.
                            AppBase.getInstance().backToLogin(AddParkSpaceActivity.this);
                        }else{
                            String msg = response.optString(Constants.REQ_MSG);
                            Tools.showInfoDialog(AddParkSpaceActivity.this, String.format("创建失败\n%s", msg));
                        }

                    }

                    @Override
                    public void onError(ANError anError) {
                        loadingDlg.dismiss();

                        // Transport and HTTP failures show the error body from the networking
                        // library in the same failure dialog.
                        Tools.showInfoDialog(AddParkSpaceActivity.this, String.format("创建失败\n%s", anError.getErrorBody()));
                    }
                });

    }

    @Override
    protected void onPause() {
        super.onPause();

        mMapView.onPause();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like Back.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the MapView after the activity's own teardown.
        mMapView.onDestroy();
    }

    /**
     * Any index outside 1 to 4, including 0, yields 0, which onOptionsItemSelected treats as no
     * direction chosen.
     */
    private int getCameraType(int index){
        int ret = 0;
        switch(index){
            case 1:
            {
                ret = 11;
            }
            break;
            case 2:
            {
                ret = 12;
            }
            break;
            case 3:
            {
                ret = 21;
            }
            break;
            case 4:
            {
                ret = 22;
            }
            break;
            default:
                break;
        }

        return ret;
    }
}
