/*
 * Report-history list on RecordListFragment: supplies the endpoint and maps plate, state, content
 * and time onto each row.
 */
package com.ralrevik.patrol.fragments;

import com.chad.library.adapter.base.BaseViewHolder;
import com.ralrevik.R;
import com.ralrevik.patrol.datamodel.RecordObject;
import com.ralrevik.utils.Constants;

/**
 * 我的上报：本人上报的记录（车牌、内容、时间、处理状态）
 */
public class MyReportFragment extends RecordListFragment {

    @Override
    String getPath() {
        return Constants.GET_REPORT_HISTORY;
    }

    @Override
    void bindRecord(BaseViewHolder helper, RecordObject record) {
        helper.setText(R.id.record_title, record.get("plate"));
        // The state is shown as the server's text, with no color change.
        helper.setText(R.id.record_state, record.get("state"));
        helper.setText(R.id.record_content, record.get("content"));
        helper.setText(R.id.record_time, record.get("time"));
    }
}
