/*
 * Base for list screens that POST to one patrol endpoint and show every returned record in the
 * single record_item row type. Pull-to-refresh calls fetchRecords. That method takes the path and
 * body parameters from the subclass, replaces the whole list with the records parsed from the
 * response's data object, hands the same data to the subclass, then refreshes the adapter.
 * Outcomes go to the base class handler as message 4 after success, 2 on an expired login, and 3
 * with a text for any other code or a network failure.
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
import com.ralrevik.patrol.datamodel.RecordObject;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * “我的”页中记录列表（上报、派遣、成员、欠费）共用：从 data.list 取记录，每条显示在 record_item 中
 */
public abstract class RecordListFragment extends BaseDataFragment {

    /** 接口路径（接在 BASE_URL_PATROL 之后） */
    abstract String getPath();

    /** 一条记录的标题、状态、内容、时间 */
    abstract void bindRecord(BaseViewHolder helper, RecordObject record);

    /** 请求参数 */
    void putParams(Map<String, String> params) {
    }

    /** 记录已放入列表 */
    void onRecordsArrived(JSONObject data) {
    }

    @Override
    public void onRefreshData() {
        fetchRecords();
    }

    @Override
    public void onLoadMoreData() {
    }

    protected void fetchRecords() {
        Map<String, String> params = new HashMap<>();
        // A new map is built for every request; a subclass that puts nothing sends a body with no
        // parameters.
        putParams(params);
        // The URL is the patrol base plus the subclass path, and the current account's token goes
        // in the auth header on every call.
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + getPath())
                .addHeaders(Constants.PARAM_AUTHOR_KEY, AppBase.getInstance().getAccount().getToken())
                .addBodyParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", getPath() + response.toString());
                        String code = response.optString(Constants.REQ_CODE);
                        if (code.equals(Constants.RESPONSE_OK)) {
                            JSONObject data = response.optJSONObject(Constants.REQ_DATA);
                            // Clearing before adding makes each refresh replace the list rather
                            // than append to it.
                            dataList().clear();
                            dataList().addAll(RecordObject.listOf(data));
                            onRecordsArrived(data);
                            notifyDatasetChanged();
                            mHanlder.sendEmptyMessage(4);
                        } else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            mHanlder.sendEmptyMessage(2);
                        } else {
                            // Any code other than OK or login-expired is passed on with the
                            // server's message text as msg.obj.
                            Message msg = mHanlder.obtainMessage(3);
                            msg.obj = response.optString(Constants.REQ_MSG);
                            mHanlder.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Message msg = mHanlder.obtainMessage(3);
                        // Network failures reuse message 3, with text such as "Error Code = 404"
                        // in place of a server message.
                        msg.obj = String.format("Error Code = %d", anError.getErrorCode());
                        mHanlder.sendMessage(msg);
                    }
                });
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
        // Draws a vertical-list divider between rows.
        getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onResume() {
        super.onResume();
        // 还没有内容时（第一次显示）自动下拉刷新
        if (dataList().isEmpty()) {
            getSwipeRefreshLayout().autoRefresh();
        }
    }

    @Override
    public void setupViewHolder(BaseViewHolder helper, MultiItemEntity entity) {
        // The cast holds because fetchRecords fills the list only with RecordObject items.
        bindRecord(helper, (RecordObject) entity);
    }

    @Override
    public void bindCellViewLayout(BaseTemplateAdapter adapter) {
        // Registers record_item under item type 0, the only type this list registers.
        adapter.adapterAddItemType(0, R.layout.record_item);
    }
}
