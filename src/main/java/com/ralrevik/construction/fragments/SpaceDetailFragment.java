/*
 * Shows one park space's details. onCreate reads the space id from the arguments. onCreateView
 * returns an empty vertical layout and starts the request, and the response adds one label–value
 * row per field in a fixed order. An expired login returns to the login screen; other failures
 * show the server message or the network error code.
 */
package com.ralrevik.construction.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.base.BaseFragment;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 泊位详情：泊位号、路段、设备IMEI、方向、经纬度、是否在线，每项一行
 */
public class SpaceDetailFragment extends BaseFragment {
    String sParkSpaceID;
    LinearLayout mRowsLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set, and this key must hold the space id, which is sent as the
        // request's id parameter.
        sParkSpaceID = getArguments().getString(Constants.K_PARK_SPACE_ID);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRowsLayout = new LinearLayout(inflater.getContext());
        mRowsLayout.setOrientation(LinearLayout.VERTICAL);
        // Each view rebuild starts a new request into a fresh, empty layout, so rows are not
        // duplicated.
        fetchDetail();
        return mRowsLayout;
    }

    private void fetchDetail() {
        Map<String, String> params = new HashMap<>();
        params.put("id", sParkSpaceID);
        Rx2AndroidNetworking.post(Constants.BASE_URL_CONSTRUCTION() + Constants.INSTALL_GET_TRUCK_SPACE_DETAIL)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, AppBase.getInstance().getAccount().getToken())
                .addBodyParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String resp_code = response.optString(Constants.REQ_CODE);
                        if (resp_code.equals(Constants.RESPONSE_OK)) {
                            JSONObject data = response.optJSONObject(Constants.REQ_DATA);
                            // 方向代码 11、12、21、22 依次为方向数组的 1..4，其它为“无”
                            int iDirection = Arrays.asList(11, 12, 21, 22).indexOf(data.optInt("direction")) + 1;
                            addValueRow(mRowsLayout, "泊位号", data.optString("spaceName"));
                            addValueRow(mRowsLayout, "路段", data.optString("parkName"));
                            addValueRow(mRowsLayout, "设备IMEI", data.optString("imei"));
                            // This runs inside the response callback, so getResources needs the
                            // fragment to still be attached to a context.
                            addValueRow(mRowsLayout, "方向", getResources().getStringArray(R.array.park_space_direction)[iDirection]);
                            addValueRow(mRowsLayout, "经度", data.optString("longitude"));
                            addValueRow(mRowsLayout, "纬度", data.optString("latitude"));
                            // optBoolean gives false when the field is missing, so a missing flag
                            // shows as offline.
                            addValueRow(mRowsLayout, "在线", data.optBoolean("online") ? "在线" : "离线");
                        } else if (resp_code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            // When the fragment is detached, getActivity is null and backToLogin
                            // does nothing.
                            AppBase.getInstance().backToLogin(getActivity());
                        } else {
                            Tools.showInfoDialog(getActivity(), response.optString(Constants.REQ_MSG));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Tools.showInfoDialog(getActivity(), String.format("Error Code = %d", anError.getErrorCode()));
                    }
                });
    }
}
