/*
 * Lists team members for the park id saved under K_PARK_ID in the app database, sent as parkId; if
 * no id is saved, an empty string is sent. Each row shows realName, a green 已签到 or a gray 未签到 from
 * the clockIn field, phone, and account in the time slot.
 */
package com.ralrevik.patrol.fragments;

import com.chad.library.adapter.base.BaseViewHolder;
import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.patrol.datamodel.RecordObject;
import com.ralrevik.utils.Constants;

import java.util.Map;

/**
 * 团队成员（管理员）：当前选中路段的巡检员，姓名、电话、是否已签到
 */
public class TeamMembersFragment extends RecordListFragment {

    @Override
    String getPath() {
        return Constants.GET_TEAM_MEMBERS;
    }

    @Override
    void putParams(Map<String, String> params) {
        params.put("parkId", AppBase.getInstance().getAppDatabase().getString(Constants.K_PARK_ID, ""));
    }

    @Override
    void bindRecord(BaseViewHolder helper, RecordObject record) {
        helper.setText(R.id.record_title, record.get("realName"));
        helper.setText(R.id.record_state, record.isTrue("clockIn") ? "已签到" : "未签到");
        helper.setTextColor(R.id.record_state, getResources().getColor(record.isTrue("clockIn") ? R.color.color_green : R.color.color_gray));
        helper.setText(R.id.record_content, record.get("phone"));
        helper.setText(R.id.record_time, record.get("account"));
    }
}
