/*
 * Base class for the printer fragments: it holds the payment QR request and cancels it when the
 * view is destroyed, posts a print report to the server, and maps a printer type number to the
 * class name of the fragment that handles it.
 */
package com.ralrevik.patrol.fragments;

import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralrevik.AppBase;
import com.ralrevik.base.BaseFragment;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;

import org.json.JSONObject;

import io.reactivex.disposables.Disposable;

public class BasePrinterFragment extends BaseFragment {
    /**
     * Assigned by subclasses when they bind their views.
     */
    TextView billInfoTV;

    /**
     * 缴费二维码请求，视图销毁时取消
     */
    Disposable mQRDisposable;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when no QR request has been subscribed yet.
        if (mQRDisposable != null) {
            mQRDisposable.dispose();
        }
    }

    /**
     * 通知服务器已打印缴费单
     */
    protected void printActionToServer(final String plateNumber, final String plateColor, final String carType) {
        // Any null argument skips the request and only logs a message.
        if (plateNumber == null || plateColor == null || carType == null) {
            Tools.print("xy", "PrintOutTheInvoice param cannot be null!");
            return;
        }

        String token = AppBase.getInstance().getAccount().getToken();
        // The three values are joined into the URL path unencoded; the response and any error are
        // only logged.
        AndroidNetworking
                .post(Constants.BASE_URL_PATROL() + Constants.PRINTOUT_THE_INVOICE + "/" + plateNumber + "/" + plateColor + "/" + carType)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jobj) {
                        Tools.print("xy", "PrintOutTheInvoice: " + jobj.toString());
                    }

                    @Override
                    public void onError(ANError anError) {
                        Tools.print("xy", "PrintOutTheInvoice error: " + anError.toString());
                    }
                });
    }

    /**
     * Types 0, 1 and 3 select their own fragments; type 2 and any other value fall back to
     * BTPrinter2Fragment.
     */
    public static String getTargetPrinter(int printerType) {
        // This initial value is always replaced, because the switch assigns in every case,
        // including default.
        String routeName = BTPrinterFragment.class.getName();
        switch (printerType) {
            case 0:
                routeName = PrinterFragment.class.getName();
                break;
            case 1:
                routeName = BTPrinterFragment.class.getName();
                break;
            case 3:
                routeName = NewlandPrinterFragment.class.getName();
                break;
            case 2:
            default:
                routeName = BTPrinter2Fragment.class.getName();
                break;
        }
        return routeName;
    }
}
