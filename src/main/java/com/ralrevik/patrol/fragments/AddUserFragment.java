/*
 * Lets an inspector look up a plate, make it a member, or confirm its arrears as paid. All three
 * buttons call request() with a different endpoint path, and the response handler branches on that
 * path. A successful member or pay confirmation starts a new lookup, so the result label is
 * refreshed from the server afterward.
 */
package com.ralrevik.patrol.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

/**
 * 加会员及缴费确认：查询车牌（是否会员、待缴金额），加为会员，确认该车牌已缴清欠费
 */
public class AddUserFragment extends BaseFragment {
    /**
     * Read on every button press; the trimmed text is what gets sent.
     */
    EditText mPlateInput;
    TextView tv_result;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_user_layout, null);
        mPlateInput = view.findViewById(R.id.add_user_plate_input);
        tv_result = view.findViewById(R.id.add_user_result_label);
        view.findViewById(R.id.add_user_check_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                request(Constants.CHECK_VIP_BY_PLATE);
            }
        });
        view.findViewById(R.id.add_user_member_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                request(Constants.MEMBER_CONFIRM);
            }
        });
        view.findViewById(R.id.add_user_pay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                request(Constants.PAY_CONFIRM);
            }
        });
        return view;
    }

    /**
     * 三个接口都只带 plate；查询显示结果，加会员、缴费确认成功后重新查询
     */
    private void request(final String path) {
        final String plate = mPlateInput.getText().toString().trim();
        // An empty or all-space input shows a dialog and sends nothing.
        if (plate.length() < 1) {
            Tools.showInfoDialog(getActivity(), "请输入车牌号");
            return;
        }
        // Each press is a separate POST with the token header and the plate as a body field.
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + path)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, AppBase.getInstance().getAccount().getToken())
                .addBodyParameter("plate", plate)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", path + response.toString());
                        String code = response.optString(Constants.REQ_CODE);
                        if (code.equals(Constants.RESPONSE_OK)) {
                            // Only the lookup response carries display data; the two confirm paths
                            // just report the server message.
                            if (path.equals(Constants.CHECK_VIP_BY_PLATE)) {
                                JSONObject data = response.optJSONObject(Constants.REQ_DATA);
                                // For example, plate X with member true, unpaidAmount "30" and
                                // unpaidCount 2 shows "X：会员，待缴 30 元（2 笔）". The amount is shown as
                                // the server string, with no conversion.
                                tv_result.setText(String.format("%s：%s，待缴 %s 元（%d 笔）", plate,
                                        data.optBoolean("member") ? "会员" : "非会员",
                                        data.optString("unpaidAmount"), data.optInt("unpaidCount")));
                            } else {
                                Tools.showShortToast(getActivity(), response.optString(Constants.REQ_MSG));
                                // Re-runs the lookup, which reads the input field again rather
                                // than reusing plate. That response takes the lookup branch, so
                                // this does not loop.
                                request(Constants.CHECK_VIP_BY_PLATE);
                            }
                        } else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            // An expired login sends the user back to the login screen instead of
                            // showing a message.
                            AppBase.getInstance().backToLogin(getActivity());
                        } else {
                            Tools.showInfoDialog(getActivity(), response.optString(Constants.REQ_MSG));
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // Transport failures show only the numeric error code.
                        Tools.showInfoDialog(getActivity(), String.format("Error Code = %d", error.getErrorCode()));
                    }
                });
    }
}
