/*
 * Arrears list with a total line. Each refresh runs the inherited record request and also a
 * separate POST for the overall amount and count, which is written into the TextView that this
 * class supplies through getViewLayout. The two requests are independent, so they can finish in
 * either order, and one can fail while the other still shows.
 */
package com.ralrevik.patrol.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.patrol.datamodel.RecordObject;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import org.json.JSONObject;

/**
 * 催缴：所属路段的欠费记录及欠费合计
 */
public class UrgePayFragment extends RecordListFragment {
    /**
     * Created in getViewLayout and written by fetchTotal, so the view must exist before the first
     * refresh response arrives.
     */
    TextView tv_total;

    @Override
    String getPath() {
        return Constants.GET_ARREARS_RECORD;
    }

    @Override
    public void onRefreshData() {
        super.onRefreshData();
        fetchTotal();
    }

    // 欠费合计
    private void fetchTotal() {
        // Sends only the token, with no park parameter. Failures are only logged, so the previous
        // total text stays on screen.
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.GET_ARREARS_FARE)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, AppBase.getInstance().getAccount().getToken())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optString(Constants.REQ_CODE).equals(Constants.RESPONSE_OK)) {
                            JSONObject data = response.optJSONObject(Constants.REQ_DATA);
                            // For amount "12.50" and count 3 this shows 欠费合计：12.50 元（3 笔）; the
                            // amount is printed as the server's string, not reformatted.
                            tv_total.setText(String.format("欠费合计：%s 元（%d 笔）", data.optString("amount"), data.optInt("count")));
                        } else {
                            Tools.print("xy", Constants.GET_ARREARS_FARE + response.toString());
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Tools.print("xy", String.format("Error Code = %d", error.getErrorCode()));
                    }
                });
    }

    @Override
    public View getViewLayout(LayoutInflater inflater) {
        tv_total = new TextView(inflater.getContext());
        // Padding is given in raw pixels, while setTextSize(16) is in sp.
        tv_total.setPadding(32, 24, 32, 24);
        tv_total.setTextSize(16);
        tv_total.setTextColor(getResources().getColor(R.color.color_red));
        return tv_total;
    }

    @Override
    void bindRecord(BaseViewHolder helper, RecordObject record) {
        helper.setText(R.id.record_title, record.get("plate"));
        // The amount is shown exactly as received, followed by " 元", for example "5 元".
        helper.setText(R.id.record_state, record.get("amount") + " 元");
        helper.setText(R.id.record_content, record.get("parkName") + " " + record.get("spaceName"));
        helper.setText(R.id.record_time, record.get("startTime") + " ~ " + record.get("endTime"));
    }
}
