/*
 * Shows the merchant's profile. onCreateView returns an empty vertical layout and starts a request
 * with the stored token. A successful response adds four label–value rows: name, account, phone
 * and road section. An expired login goes back to the login screen; other failures show the server
 * message or the network error code.
 */
package com.ralrevik.merchant.fragments;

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
import com.ralrevik.base.BaseFragment;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import org.json.JSONObject;

/**
 * 商户个人资料：姓名、账号、电话、路段，每项一行
 */
public class ProfileFragment extends BaseFragment {
    LinearLayout mRowsLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRowsLayout = new LinearLayout(inflater.getContext());
        mRowsLayout.setOrientation(LinearLayout.VERTICAL);
        // Each view rebuild sends a new request into a new empty layout, so rows do not pile up.
        fetchProfile();
        return mRowsLayout;
    }

    private void fetchProfile() {
        Rx2AndroidNetworking.post(Constants.BASE_URL_MERCHANT() + Constants.MERCHANT_GET_PROFILE)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, AppBase.getInstance().getAccount().getToken())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String resp_code = response.optString(Constants.REQ_CODE);
                        if (resp_code.equals(Constants.RESPONSE_OK)) {
                            // A success reply is expected to carry a data object. Missing fields
                            // show as blank values, because optString returns an empty string for
                            // them.
                            JSONObject data = response.optJSONObject(Constants.REQ_DATA);
                            addValueRow(mRowsLayout, "姓名", data.optString("realName"));
                            addValueRow(mRowsLayout, "账号", data.optString("account"));
                            addValueRow(mRowsLayout, "电话", data.optString("phone"));
                            addValueRow(mRowsLayout, "路段", data.optString("parkName"));
                        } else if (resp_code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            // When the fragment is detached, getActivity is null and backToLogin
                            // does nothing, so the token is kept.
                            AppBase.getInstance().backToLogin(getActivity());
                        } else {
                            Tools.showInfoDialog(getActivity(), response.optString(Constants.REQ_MSG));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // For network or parse failures, only the numeric error code is shown.
                        Tools.showInfoDialog(getActivity(), String.format("Error Code = %d", anError.getErrorCode()));
                    }
                });
    }
}
