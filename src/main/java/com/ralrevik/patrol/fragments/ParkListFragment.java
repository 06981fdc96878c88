/*
 * Lists the park sections available to the account and lets the inspector pick one. Refresh
 * fetches the list with a GET, then fills ParkDataManager and the adapter in the same loop, so
 * both hold the same items in server order. Tapping a row saves the choice to app storage and to
 * ParkDataManager. It then returns the choice to the calling activity as the "SelectPark" extra
 * and finishes.
 */
package com.ralrevik.patrol.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.base.BaseDataFragment;
import com.ralrevik.patrol.datamanager.ParkDataManager;
import com.ralrevik.patrol.datamodel.ParkingObject;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 切换停车路段：列出账号的路段，点选后保存为当前路段，并以 SelectPark 带回
 */
public class ParkListFragment extends BaseDataFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Auto-refreshes only while the list is empty, so returning to this screen does not reload
        // a list already shown.
        if (dataList().isEmpty()) {
            getSwipeRefreshLayout().autoRefresh();
        }
    }

    @Override
    public void onRefreshData() {
        String token = AppBase.getInstance().getAccount().getToken();
        // This request is a GET, carrying only the auth token header.
        Rx2AndroidNetworking.get(Constants.BASE_URL_PATROL() + Constants.GET_PARK_LIST)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", Constants.GET_PARK_LIST + response.toString());
                        String code = response.optString(Constants.REQ_CODE);
                        if (code.equals(Constants.RESPONSE_OK)) {
                            // Here data is an array of sections, not an object.
                            JSONArray array = response.optJSONArray(Constants.REQ_DATA);
                            // The manager and the adapter list are cleared together before
                            // refilling, so neither keeps sections from an earlier load.
                            ParkDataManager.getInstance().clearArray();
                            dataList().clear();
                            // A missing data array leaves both lists empty but still counts as
                            // success.
                            for (int i = 0; null != array && i < array.length(); i++) {
                                ParkingObject park = new ParkingObject(array.optJSONObject(i));
                                ParkDataManager.getInstance().add(park);
                                dataList().add(park);
                            }
                            notifyDatasetChanged();
                            // Message 4 after a successful load, as in the other list fragments.
                            mHanlder.sendEmptyMessage(4);
                        } else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            // Login expiry is passed on as message 2.
                            mHanlder.sendEmptyMessage(2);
                        } else {
                            // Server errors go out as message 3 with the server text in obj.
                            Message msg = mHanlder.obtainMessage(3);
                            msg.obj = response.optString(Constants.REQ_MSG);
                            mHanlder.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Message msg = mHanlder.obtainMessage(3);
                        msg.obj = String.format("Error Code = %d", anError.getErrorCode());
                        mHanlder.sendMessage(msg);
                    }
                });
    }

    @Override
    public void onLoadMoreData() {

    }

    @Override
    public void handleCustomMessage(Message msg) {

    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public View getViewLayout(LayoutInflater inflater) {
        return null;
    }

    @Override
    public void setupViews(View view) {
        // Registers row taps once the views are set up.
        setOnItemClick(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                ParkingObject park = (ParkingObject) adapter.getItem(position);
                // 记住选择，下次启动时宫格直接显示该路段
                AppBase.getInstance().getAppDatabase().edit().putString(Constants.K_PARK_ID, park.getID()).apply();
                ParkDataManager.getInstance().setSelectPark(park);

                Intent data = new Intent();
                // putExtra accepts a ParkingObject, so that type is Serializable or Parcelable.
                data.putExtra("SelectPark", park);
                // Returns RESULT_OK with the chosen section, and the hosting activity closes right
                // after.
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });
    }

    @Override
    public void setupViewHolder(BaseViewHolder helper, MultiItemEntity entity) {
        ParkingObject park = (ParkingObject) entity;
        helper.setText(R.id.park_list_name, park.getName());
        helper.setText(R.id.park_list_address, park.getAddress());
    }

    @Override
    public void bindCellViewLayout(BaseTemplateAdapter adapter) {
        adapter.adapterAddItemType(0, R.layout.park_list_item);
    }
}
