/*
 * Shows the unpaid total and count for one plate, and a QR code that pays all of it at once. The
 * plate comes from the arguments in onCreate(). onCreateView() then starts two independent POST
 * requests: one returns JSON for the totals and the other returns an image for the code. Either
 * may finish first, and each fills only its own views.
 */
package com.ralrevik.patrol.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.base.BaseFragment;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONObject;

/**
 * 合并补缴：车牌的未缴合计、笔数，以及一次付清全部欠费的缴费二维码
 */
public class MergePaymentsFragment extends BaseFragment {

    /**
     * Both requests send this as the "plate" body field.
     */
    String sPlateNumber;

    TextView tv_plateNumber;
    TextView tv_arrearsAmount;
    TextView tv_arrearsNum;
    ImageView iv_QRCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Precondition: the fragment must be created with arguments holding K_PLATE_NUMBER; with
        // no arguments getArguments() is null and this throws.
        sPlateNumber = getArguments().getString(Constants.K_PLATE_NUMBER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.merge_payments_layout, null);
        tv_plateNumber = view.findViewById(R.id.merge_plate_number);
        tv_arrearsAmount = view.findViewById(R.id.merge_arrears_amount);
        tv_arrearsNum = view.findViewById(R.id.merge_arrears_num);
        iv_QRCode = view.findViewById(R.id.merge_qrcode_img);

        tv_plateNumber.setText(String.format("车牌号码：%s", sPlateNumber));
        // The totals and the QR code are fetched in parallel; neither waits for the other.
        requestArrearsSum();
        requestQRCode();
        return view;
    }

    //未缴合计
    private void requestArrearsSum() {
        String token = AppBase.getInstance().getAccount().getToken();
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.GET_ARREARS_FARE)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .addBodyParameter("plate", sPlateNumber)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", Constants.GET_ARREARS_FARE + response.toString());
                        String code = response.optString(Constants.REQ_CODE);
                        if (code.equals(Constants.RESPONSE_OK)) {
                            JSONObject data = response.optJSONObject(Constants.REQ_DATA);
                            // The amount passes through Tools.getCostYuan before display.
                            tv_arrearsAmount.setText(String.format("未缴费用：%s元", Tools.getCostYuan(data.optString("amount"))));
                            // A missing count shows as 0 because optInt defaults to 0.
                            tv_arrearsNum.setText(String.format("未缴笔数：%d", data.optInt("count")));
                        } else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            // An expired login returns to the login screen and leaves the total
                            // views unchanged.
                            AppBase.getInstance().backToLogin(getActivity());
                        } else {
                            Tools.showInfoDialog(getActivity(), response.optString(Constants.REQ_MSG));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Tools.print("xy", "onError " + anError.getLocalizedMessage());
                        // Network failures show a generic disconnect message; the details go only
                        // to the log.
                        Tools.showInfoDialog(getActivity(), getString(R.string.network_disconnect));
                    }
                });
    }

    //一次付清的缴费二维码
    private void requestQRCode() {
        String token = AppBase.getInstance().getAccount().getToken();
        // The response body is decoded as a Bitmap rather than JSON. The request runs on the io
        // scheduler and the result is delivered on the main thread, which setImageBitmap needs.
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.FETCH_QR_PAYMENT)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .addBodyParameter("plate", sPlateNumber)
                .build()
                .getBitmapObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        iv_QRCode.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Tools.print("xy", "qrPayment onError " + e.getLocalizedMessage());
                        // A failed QR load only shows a toast; the totals are unaffected.
                        Tools.showShortToast(getActivity(), "获取缴费二维码失败");
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
