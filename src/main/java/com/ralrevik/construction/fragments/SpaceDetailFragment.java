package com.ralrevik.construction.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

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
        sParkSpaceID = getArguments().getString("key_ParkSpaceID");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRowsLayout = new LinearLayout(inflater.getContext());
        mRowsLayout.setOrientation(LinearLayout.VERTICAL);
        fetchDetail();
        return mRowsLayout;
    }

    private void fetchDetail() {
        Map<String, String> params = new HashMap<>();
        params.put("id", sParkSpaceID);
        Rx2AndroidNetworking.post(Constants.BASE_URL_CONSTRUCTION() + "/berth/berthDetails")
                .addHeaders("Authorization", AppBase.getInstance().getAccount().getToken())
                .addBodyParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String resp_code = response.optString("code");
                        if (resp_code.equals("200")) {
                            JSONObject data = response.optJSONObject("data");
                            // 方向代码 11、12、21、22 依次为方向数组的 1..4，其它为“无”
                            int iDirection = Arrays.asList(11, 12, 21, 22).indexOf(data.optInt("direction")) + 1;
                            addRow("泊位号", data.optString("spaceName"));
                            addRow("路段", data.optString("parkName"));
                            addRow("设备IMEI", data.optString("imei"));
                            addRow("方向", getResources().getStringArray(R.array.park_space_direction)[iDirection]);
                            addRow("经度", data.optString("longitude"));
                            addRow("纬度", data.optString("latitude"));
                            addRow("在线", data.optBoolean("online") ? "在线" : "离线");
                        } else if (resp_code.equals("600")) {
                            AppBase.getInstance().backToLogin(getActivity());
                        } else {
                            Tools.showInfoDialog(getActivity(), response.optString("msg"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Tools.showInfoDialog(getActivity(), String.format("Error Code = %d", anError.getErrorCode()));
                    }
                });
    }

    // 一行：标题在左，值在右
    private void addRow(String title, String value) {
        View row = getLayoutInflater().inflate(R.layout.setting_cell_layout, mRowsLayout, false);
        ((TextView) row.findViewById(R.id.setting_title_label)).setText(title);
        ((TextView) row.findViewById(R.id.setting_value_label)).setText(value);
        row.findViewById(R.id.setting_arrow_indicator).setVisibility(View.INVISIBLE);
        mRowsLayout.addView(row);
    }
}
