/*
 * Confirmation screen that marks one order for double charging. The order id and space number are
 * read from the arguments in onCreate. The label shows the space number, and the confirm button
 * sends one POST with isDoubleCharge set to 1. A progress dialog covers the request. On success
 * the host activity gets RESULT_OK and finishes; on an expired login it goes back to login;
 * otherwise the server message is shown in a dialog.
 */
package com.ralrevik.patrol.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.base.BaseFragment;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;

import org.json.JSONObject;

/**
 * 设置双倍收费：确认后把订单设为双倍收费，成功时以 RESULT_OK 返回
 */
public class SetDoubleFareFragment extends BaseFragment {
    /**
     * Both values are set once in onCreate, which runs before onCreateView, so the label can
     * already use the space number.
     */
    String sOrderID, sParkSpaceNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must set the arguments before this fragment is created; a missing key leaves
        // the field null.
        sOrderID = getArguments().getString(Constants.K_ORDER_ID);
        sParkSpaceNumber = getArguments().getString(Constants.K_PARK_SPACE_NUMBER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the root's layout_ attributes are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.set_double_fare_layout, null);
        TextView label = view.findViewById(R.id.set_double_fare_label);
        label.setText(String.format("泊位%s的订单将按双倍收费，确认设置？", sParkSpaceNumber));
        view.findViewById(R.id.set_double_fare_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap starts its own request and its own progress dialog.
                setDoubleFareReq();
            }
        });
        return view;
    }

    private void setDoubleFareReq() {
        // Final so that both callbacks can dismiss it; each callback dismisses it first, before
        // any toast, dialog or navigation.
        final LovelyProgressDialog loadingDlg = new LovelyProgressDialog(getActivity());
        loadingDlg.setTopColorRes(R.color.colorPrimary)
                .setTitle("设置中...")
                .setIcon(R.drawable.ic_cast_connected_24)
                .setIconTintColor(Color.WHITE)
                .show();
        String token = AppBase.getInstance().getAccount().getToken();
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.SET_DOUBLE_FARE)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .addBodyParameter("orderId", sOrderID)
                .addBodyParameter("isDoubleCharge", "1")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", Constants.SET_DOUBLE_FARE + response.toString());
                        loadingDlg.dismiss();
                        String code = response.optString(Constants.REQ_CODE);
                        if (code.equals(Constants.RESPONSE_OK)) {
                            Tools.showShortToast(getActivity(), response.optString(Constants.REQ_MSG));
                            // The activity that started this one sees RESULT_OK. The other
                            // outcomes leave the activity open without setting a result here, so
                            // it keeps its default of RESULT_CANCELED unless it is set elsewhere.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        } else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            AppBase.getInstance().backToLogin(getActivity());
                        } else {
                            Tools.showInfoDialog(getActivity(), response.optString(Constants.REQ_MSG));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        loadingDlg.dismiss();
                        // Network failures show the library's localized message as a short toast,
                        // not as a dialog.
                        Tools.showShortToast(getActivity(), anError.getLocalizedMessage());
                    }
                });
    }
}
