/*
 * Dispatch-record list built on RecordListFragment. It supplies the endpoint, maps each record's
 * keys onto the row, and hands the server's unhandled count to DispatchRecordManager.
 */
package com.ralrevik.patrol.fragments;

import com.chad.library.adapter.base.BaseViewHolder;
import com.ralrevik.R;
import com.ralrevik.patrol.datamanager.DispatchRecordManager;
import com.ralrevik.patrol.datamodel.RecordObject;
import com.ralrevik.utils.Constants;

import org.json.JSONObject;

/**
 * 派遣记录：派给本人的单（泊位、车牌、内容、时间、是否已处理），未处理条数交给 DispatchRecordManager
 */
public class DispatchRecordFragment extends RecordListFragment {

    @Override
    String getPath() {
        return Constants.GET_DISPATCH_RECORD;
    }

    @Override
    void onRecordsArrived(JSONObject data) {
        // Keeps the manager's count in step with the list the user just loaded.
        DispatchRecordManager.getInstance().setUnhandleCount(data.optInt("unhandled"));
    }

    @Override
    void bindRecord(BaseViewHolder helper, RecordObject record) {
        helper.setText(R.id.record_title, record.get("spaceName") + "  " + record.get("plate"));
        // A handled value of true shows "已处理" in gray; false or missing shows "未处理" in red.
        helper.setText(R.id.record_state, record.isTrue("handled") ? "已处理" : "未处理");
        helper.setTextColor(R.id.record_state, getResources().getColor(record.isTrue("handled") ? R.color.color_gray : R.color.color_red));
        helper.setText(R.id.record_content, record.get("content"));
        helper.setText(R.id.record_time, record.get("time"));
    }
}
