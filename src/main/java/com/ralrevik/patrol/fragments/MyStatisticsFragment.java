/*
 * Shows the inspector's four statistics as title/value rows. Data loads only through refresh, and
 * onResume() triggers that while the list is empty. A successful response replaces the rows and
 * sends message 4 to mHanlder. Login expiry is passed on as message 2, and errors as message 3.
 */
package com.ralrevik.patrol.fragments;

import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.base.BaseDataFragment;
import com.ralrevik.base.RecyclerItemObject;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import org.json.JSONObject;

/**
 * 我的统计：本人建单数、结束订单数、收费金额、催缴次数，每项一行
 */
public class MyStatisticsFragment extends BaseDataFragment {

    @Override
    public void onRefreshData() {
        // POST carrying only the auth token header.
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.GET_STATISTICS)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, AppBase.getInstance().getAccount().getToken())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", Constants.GET_STATISTICS + response.toString());
                        String code = response.optString(Constants.REQ_CODE);
                        if (code.equals(Constants.RESPONSE_OK)) {
                            JSONObject data = response.optJSONObject(Constants.REQ_DATA);
                            // Cleared only on success, so a failed refresh keeps the previous
                            // rows.
                            dataList().clear();
                            // Rows are added in fixed order; a missing key shows as an empty
                            // string because optString defaults to "".
                            addValueRow("建单数", data.optString("createdCount"));
                            addValueRow("结束订单数", data.optString("endedCount"));
                            addValueRow("收费金额（元）", data.optString("chargeAmount"));
                            addValueRow("催缴次数", data.optString("urgeCount"));
                            notifyDatasetChanged();
                            mHanlder.sendEmptyMessage(4);
                        } else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            // Login expiry is passed on as message 2.
                            mHanlder.sendEmptyMessage(2);
                        } else {
                            // Message 3 carries the server's text in obj.
                            Message msg = mHanlder.obtainMessage(3);
                            msg.obj = response.optString(Constants.REQ_MSG);
                            mHanlder.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Message msg = mHanlder.obtainMessage(3);
                        // Network failures reuse message 3 with the numeric error code as text.
                        msg.obj = String.format("Error Code = %d", anError.getErrorCode());
                        mHanlder.sendMessage(msg);
                    }
                });
    }

    private void addValueRow(String title, String value) {
        RecyclerItemObject item = new RecyclerItemObject(title, 2);
        item.value = value;
        dataList().add(item);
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
        getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onResume() {
        super.onResume();
        // 还没有内容时（第一次显示）自动下拉刷新
        if (dataList().isEmpty()) {
            // Rows are cleared only on success, so after a failed first load the list is still
            // empty and the next resume retries.
            getSwipeRefreshLayout().autoRefresh();
        }
    }

    @Override
    public void setupViewHolder(BaseViewHolder helper, MultiItemEntity entity) {
        RecyclerItemObject obj = (RecyclerItemObject) entity;
        helper.setText(R.id.setting_title_label, obj.title);
        helper.setText(R.id.setting_value_label, obj.value);
        // The rows only display values, so the arrow view in setting_cell_layout is hidden.
        helper.getView(R.id.setting_arrow_indicator).setVisibility(View.INVISIBLE);
    }

    @Override
    public void bindCellViewLayout(BaseTemplateAdapter adapter) {
        adapter.adapterAddItemType(0, R.layout.setting_cell_layout);
    }
}
