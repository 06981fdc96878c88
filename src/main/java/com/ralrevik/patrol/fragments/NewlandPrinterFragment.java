/*
 * Shows a roadside parking payment notice for the order held by OrderDataManager and prints it on
 * a Newland printer reached through DeviceService. onCreate loads and binarises the public QR
 * image, and onCreateView binds the views, requests the fare QR code from the server and fills the
 * text through updateView. Pressing confirm runs requestPrintTicket, which checks printer status,
 * then queues text copied from the on-screen views plus both QR images. When printing finishes it
 * reports the urge through reportUrgeOrder. The device connection follows the lifecycle: connect
 * in onResume, disconnect in onStop and onDetach, where both bitmaps are also recycled.
 */
package com.ralrevik.patrol.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.newland.aidl.printer.AidlPrinter;
import com.newland.aidl.printer.AidlPrinterListener;
import com.ralrevik.AppBase;
import com.ralrevik.BuildConfig;
import com.ralrevik.R;
import com.ralrevik.patrol.datamanager.OrderDataManager;
import com.ralrevik.patrol.datamodel.OrderObject;
import com.ralrevik.printer.newland.DeviceService;
import com.ralrevik.printer.newland.SDKExecutors;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2ANRequest;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class NewlandPrinterFragment extends BasePrinterFragment {

    Button btn_confirmPrint;
    Button btn_refresh_qrcode;

    TextView tv_title;
    TextView tv_orderNumber;
    TextView tv_plateNumber;
    TextView tv_parkName;
    TextView tv_parkSpaceNumber;
    TextView tv_startTime;
    TextView tv_workID;
    TextView tv_service;
    TextView tv_qrDesc;
    TextView tv_payWay;
    TextView tv_tips;

    ImageView iv_pubQRCode;
    ImageView iv_fareQRCode;
    /**
     * Spinner image animated only while a fare QR code request is in flight; onNext and onError
     * both stop and hide it.
     */
    ImageView iv_roateImg;

    OrderObject currentOrder;
    /**
     * Binarised public QR image built in onCreate, shown by updateView, scaled for printing and
     * recycled in onDetach.
     */
    Bitmap pubQRCode;
    /**
     * Stays null until a fare QR request succeeds, and requestPrintTicket refuses to print while
     * it is null or recycled.
     */
    Bitmap fareQRCode;

    ImageButton mBtnState;
    LinearLayout pQRLayout;

    View ticketView;

    private DeviceService deviceService;
    /**
     * Fetched from DeviceService at each print and reused by checkPrinterException, which is only
     * called from requestPrintTicket after this field is set.
     */
    private AidlPrinter iprinter;

    public NewlandPrinterFragment() {
    }

    /**
     * The arguments are stored on the fragment, but the order shown is read from OrderDataManager
     * in onCreate, not from the bundle.
     */
    public static NewlandPrinterFragment newInstance(Bundle args) {
        NewlandPrinterFragment fragment = new NewlandPrinterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later step (requests, view text, printing) reads this order, and only updateView
        // checks it for null.
        currentOrder = OrderDataManager.getInstance().getCurrentOrder();
        // The resource is looked up by name in the "com.ralrevik.shaowu" package at runtime, and
        // getIdentifier returns 0 when that package has no raw resource of this name.
        int resurceID = getResources().getIdentifier(BuildConfig.QR_RES_ID, "raw", BuildConfig.APPLICATION_ID);
        Bitmap processBitmap = BitmapFactory.decodeResource(getResources(), resurceID);
        // The decoded source is recycled right after, so only the binarised copy is kept in
        // pubQRCode.
        pubQRCode = Tools.binaryBitmap(processBitmap);
        processBitmap.recycle();

        // Paired with the false set in onDetach, so the shared executor flag tracks this
        // fragment's attachment.
        SDKExecutors.setThreadPoolRuning(true);
        deviceService = new DeviceService(getContext());

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reconnects on each resume because onStop drops the connection; requestPrintTicket checks
        // isConnected before touching the printer.
        deviceService.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        deviceService.disconnect();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Each bitmap is recycled only if it exists and is not yet recycled, so a missing fare QR
        // code or a second pass does no harm.
        if (pubQRCode != null && !pubQRCode.isRecycled()) {
            pubQRCode.recycle();
        }
        if (fareQRCode != null && !fareQRCode.isRecycled()) {
            fareQRCode.recycle();
        }
        SDKExecutors.setThreadPoolRuning(false);
        // Disconnect is repeated here after onStop has already done it, leaving no connection once
        // the fragment is detached.
        deviceService.disconnect();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View printerView = inflater.inflate(R.layout.bt_printer_layout, null);
        tv_title = printerView.findViewById(R.id.printer_title);
        tv_orderNumber = printerView.findViewById(R.id.bt_printer_order_number);
        tv_plateNumber = printerView.findViewById(R.id.bt_printer_plate_number);
        tv_parkName = printerView.findViewById(R.id.bt_printer_park_name);
        tv_parkSpaceNumber = printerView.findViewById(R.id.bt_printer_park_space_number);
        tv_startTime = printerView.findViewById(R.id.bt_printer_order_start_time);
        tv_workID = printerView.findViewById(R.id.bt_printer_worker_id);
        tv_service = printerView.findViewById(R.id.bt_printer_service);
        tv_qrDesc = printerView.findViewById(R.id.bt_printer_qrcode_desc);
        tv_payWay = printerView.findViewById(R.id.bt_printer_pay_way);


        iv_pubQRCode = printerView.findViewById(R.id.bt_printer_public_qrcode );
        iv_fareQRCode = printerView.findViewById(R.id.bt_printer_qrcode_img);

        btn_confirmPrint = printerView.findViewById(R.id.bt_printer_confirm_button);
        btn_confirmPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // printActionToServer runs as soon as requestPrintTicket returns, whether or not
                // it returned early, and the print result itself arrives later through the printer
                // listener.
                requestPrintTicket();
                printActionToServer(currentOrder.getLicencePlate(), currentOrder.getLicenceplatecolor(),
                        currentOrder.getCarType() );
            }
        });

        ticketView = printerView.findViewById(R.id.bt_printer_main_view);
        btn_refresh_qrcode = printerView.findViewById(R.id.bt_printer_refresh_QRCode);
        btn_refresh_qrcode.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The button hides itself before the retry, and the request's onError or null
                // result shows it again.
                btn_refresh_qrcode.setVisibility(View.GONE);
                requestChargeQRCode();
            }
        });


        iv_roateImg = printerView.findViewById(R.id.bt_printer_rotate_img);
        mBtnState = printerView.findViewById(R.id.bt_printer_state_button);
        pQRLayout = printerView.findViewById(R.id.bt_printer_qrcode_layout);
        tv_tips = printerView.findViewById(R.id.bt_printer_tips);
        billInfoTV = printerView.findViewById(R.id.bt_printer_bill_info_label);

        // The QR request starts before updateView fills the text, and its callbacks touch only the
        // spinner, the refresh button and the fare QR image.
        requestChargeQRCode();

        updateView();

        return printerView;
    }

    @SuppressLint("SetTextI18n")
    protected void updateView() {
        if (currentOrder == null) {
            return;
        }
        // Ongoing orders hide the order number, and requestPrintTicket skips that line for the
        // same status, so screen and ticket agree.
        tv_orderNumber.setVisibility(currentOrder.getStatus() == OrderObject.STATUS_ON_GOING ? View.GONE : View.VISIBLE);
        tv_orderNumber.setText(String.format("订单编号: %s", currentOrder.getOrderNumber()));
        tv_plateNumber.setText(String.format("车牌号码：%s", currentOrder.getLicencePlate()));
        tv_parkName.setText(String.format("停车路段：%s", currentOrder.getParkName()));
        tv_parkSpaceNumber.setText(String.format("泊 位 号：%s", currentOrder.getParkSpaceNumber()));
        tv_startTime.setText(String.format("入场时间：%s", currentOrder.getStartTime()));
        tv_workID.setText(String.format("巡 查 员：%s", AppBase.getInstance().getAccount().getNickName()));

        tv_title.setText("路边停车缴费提示单");
        // Start time is hidden on screen, but its text is still set above and requestPrintTicket
        // still prints it.
        tv_startTime.setVisibility(View.GONE);
        tv_payWay.setGravity(Gravity.CENTER);
        tv_payWay.setText("缴费二维码");
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("温馨提示：\n1. 您的爱车已产生停车费（具体产生金额请登录“云港易泊”微信小程序，或关注“云港易泊”公众号进行查询），30天内缴清，将不影响个人信用，感谢您的支持和配合。\n2. 路边泊位（停车场）停车费仅为资源占用费，不含车辆保管费，请妥善保管个人物品。\n");
        // bold the first tip
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // The bold range is a fixed pair of character offsets into the text appended just above,
        // so any edit to that text must move these indices with it.
        ssb.setSpan(boldSpan, 5, 88, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_tips.setText(ssb);
        tv_service.setVisibility(View.GONE);

        if (pubQRCode != null) {
            iv_pubQRCode.setImageBitmap(pubQRCode);
        }
        // With no arrears the label text is set to an empty string, and requestPrintTicket prints
        // the arrears block only when this text is non-empty.
        if (currentOrder.getiBillArrearsNum() > 0) {
            billInfoTV.setVisibility(View.VISIBLE);
            billInfoTV.setText(String.format("未缴费用：  %s元\n未缴笔数：  %d", Tools.getCostYuan(currentOrder.getShouldMoney()),currentOrder.getiBillArrearsNum()));
        } else {
            billInfoTV.setVisibility(View.GONE);
            billInfoTV.setText("");
        }
 }

    /**
     * Called from the print listener's onFinish, so it runs only after a print has completed.
     */
    protected void reportUrgeOrder() {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A new formatter is built on each call with a pattern that has no zone, so the time is
        // local device time.
        String urgeTime = simpleDateFormat.format(new Date());
        String token = AppBase.getInstance().getAccount().getToken();
        String userID = AppBase.getInstance().getAccount().getID();

        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.URGE_TO_PAY)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .addBodyParameter("userId", userID)
                .addBodyParameter("walletId", currentOrder.getOrderID())
                .addBodyParameter("urgeTime", urgeTime)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", Constants.URGE_TO_PAY + response.toString());
                        String resultCODE = response.optString(Constants.REQ_CODE);
                        // The response code is read and compared, but neither branch acts, so the
                        // result is only logged.
                        if (resultCODE.equals(Constants.RESPONSE_OK)) {
                        } else if (resultCODE.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        int errorCode = anError.getErrorCode();
                        Tools.print("xy", String.format("Error Code = %d API=%s", errorCode, Constants.URGE_TO_PAY));
                    }
                });
    }

    /**
     * Builds one of two POST requests for the order's fare QR image, then binarises the returned
     * bitmap before it is shown and stored.
     */
    protected void requestChargeQRCode() {
        final Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_amin);
        iv_roateImg.setVisibility(View.VISIBLE);
        iv_roateImg.startAnimation(operatingAnim);

        String token = AppBase.getInstance().getAccount().getToken();
        Rx2ANRequest.PostRequestBuilder builder;

        // Ongoing orders put plate, plate colour and car type as path segments, and other orders
        // send type 1 plus the order ID as the list query parameter.
        if (currentOrder.getStatus() == OrderObject.STATUS_ON_GOING) {
            builder = Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.GET_ONGOING_PAYCODE + "/"+currentOrder.getLicencePlate() + "/" +
                    currentOrder.getLicenceplatecolor()+"/"+currentOrder.getCarType())
                    .addHeaders(Constants.PARAM_AUTHOR_KEY, token);
        } else {
            builder = Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.GET_PAYCODE)
                    .addHeaders(Constants.PARAM_AUTHOR_KEY, token);
            builder.addBodyParameter("type","1");
            builder.addQueryParameter("list",currentOrder.getOrderID());
        }

        // getBitmapObservable decodes the response body into a Bitmap, and the map step passes it
        // through Tools.binaryBitmap before onNext sees it.
        builder.build()
                .getBitmapObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .map(new Function<Bitmap, Bitmap>() {
                    @Override
                    public Bitmap apply(Bitmap bitmap) throws Exception {
                        return Tools.binaryBitmap(bitmap);
                    }
                })
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onNext(Bitmap bitmap) {
                        iv_roateImg.clearAnimation();
                        iv_roateImg.setVisibility(View.GONE);
                        // A null result is handled like a failed request: no image is stored and
                        // the refresh button is shown.
                        if(bitmap == null) {
                            btn_refresh_qrcode.setVisibility(View.VISIBLE);
                        } else {
                            // The previous fareQRCode, if any, is replaced without being recycled
                            // here.
                            fareQRCode = bitmap;
                            iv_fareQRCode.setImageBitmap(bitmap);
                        }
                    }

                    // On any failure the spinner is stopped and the refresh button shown, while
                    // fareQRCode keeps its earlier value.
                    @Override
                    public void onError(Throwable e) {

                        Tools.print("xy","charge onError + " + e.getLocalizedMessage());
                        iv_roateImg.clearAnimation();
                        iv_roateImg.setVisibility(View.GONE);
                        btn_refresh_qrcode.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onComplete() {
                        Tools.print("xy","charge onComplete");
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                });


    }

    /**
     * Queries the status again and shows a dialog: codes 1 to 3 each get their own message, and
     * any other value, including 0, falls to the generic error text.
     */
    private void checkPrinterException() {
        try {
            int status = iprinter.getStatus();
            String error = "";
            switch (status) {
                case 1:
                    error = "打印机缺纸";
                    break;
                case 2:
                    error = "超温";
                    break;
                case 3:
                    error = "打印机忙";
                    break;
                default:
                    error = "打印机其他错误";
            }
            Tools.showInfoDialog(getContext(), error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks, in order, the fare QR code, the device connection and the printer status, then
     * queues the ticket and starts printing; each early exit dismisses the progress dialog first.
     */
    protected void requestPrintTicket() {
        if (fareQRCode == null || fareQRCode.isRecycled()) {
            Tools.showInfoDialog(getContext(), "请刷新收款二维码后再打印");
            return;
        }

        // The dialog is shown before the connection check, so each return below, the print
        // listener and the catch block all dismiss it.
        LovelyProgressDialog pd = new LovelyProgressDialog(getContext());
        pd.setTopColorRes(R.color.colorAccent);
        pd.setMessage("打印中...");
        pd.create();
        pd.show();

        if (deviceService.isConnected() == false) {
            pd.dismiss();
            Tools.showInfoDialog(getContext(), "打印机(新大陆)未能链接！请确认打印设备类型");
            return;
        }
        iprinter = DeviceService.getPrinter();
        try {
            // Only status 0 continues to print, and if getStatus throws the exception is logged
            // and printing goes ahead anyway.
            int status = iprinter.getStatus();
            if (status != 0) {
                pd.dismiss();
                checkPrinterException();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Scaled to 280 by 280 for printing, while the picture config below asks for 200 by
            // 200.
            Bitmap pubBitmap = Tools.BitmapScale(pubQRCode, new Size(280,280));
            // One Bundle is reused for every call, so keys persist: after the first picture, later
            // text calls also carry height and width 200, and a text call that sets nothing
            // inherits the previous font and alignment.
            Bundle textConfig = new Bundle();
            textConfig.putString("font", "large");
            textConfig.putString("align", "center");
            textConfig.putBoolean("linefeed", true);
            iprinter.addText(textConfig, "路边停车缴费提示单");
            iprinter.addText(textConfig, "line");

            // Mirrors updateView, which hides the order number for ongoing orders.
            if (currentOrder.getStatus() != OrderObject.STATUS_ON_GOING) {
                textConfig.putString("font", "normal");
                textConfig.putString("align", "left");
                textConfig.putBoolean("linefeed", true);
                iprinter.addText(textConfig, tv_orderNumber.getText().toString());
            }

            textConfig.putString("font", "normal");
            textConfig.putString("align", "left");
            textConfig.putBoolean("linefeed", true);
            iprinter.addText(textConfig, tv_plateNumber.getText().toString());

            textConfig.putString("font", "normal");
            textConfig.putString("align", "left");
            textConfig.putBoolean("linefeed", true);
            iprinter.addText(textConfig, tv_parkName.getText().toString());

            textConfig.putString("font", "normal");
            textConfig.putString("align", "left");
            textConfig.putBoolean("linefeed", true);
            iprinter.addText(textConfig, tv_parkSpaceNumber.getText().toString());

            textConfig.putString("font", "normal");
            textConfig.putString("align", "left");
            textConfig.putBoolean("linefeed", true);
            // The ticket lines are copied from the TextViews, so updateView must have filled them;
            // with a null order they keep their layout text.
            iprinter.addText(textConfig, tv_startTime.getText().toString());

            textConfig.putString("font", "normal");
            textConfig.putString("align", "left");
            textConfig.putBoolean("linefeed", true);
            iprinter.addText(textConfig, tv_workID.getText().toString());

            iprinter.addText(textConfig, "line");

            textConfig.putString("font", "normal");
            textConfig.putString("align", "center");
            textConfig.putBoolean("linefeed", true);
            iprinter.addText(textConfig, "缴费二维码");

            textConfig.putString("align", "center");
            textConfig.putInt("height", 200);
            textConfig.putInt("width", 200);

            // The stored fare QR code is passed directly, not a copy, and it is not recycled here.
            iprinter.addPicture(textConfig, fareQRCode);

            // The label is empty whenever updateView found no arrears, so this block prints only
            // for orders with unpaid bills.
            if(billInfoTV.getText().toString().length()>0)
            {
                textConfig.putString("font", "normal");
                textConfig.putString("align", "left");
                textConfig.putBoolean("linefeed", true);
                iprinter.addText(textConfig, billInfoTV.getText().toString());
            }

            iprinter.addText(textConfig, "line");
            textConfig.putString("font", "normal");
            textConfig.putString("align", "center");
            textConfig.putBoolean("linefeed", true);
            iprinter.addText(textConfig, " 微信扫码关注，停车缴费更轻松");

            textConfig.putString("align", "center");
            textConfig.putInt("height", 200);
            textConfig.putInt("width", 200);
            iprinter.addPicture(textConfig,pubBitmap);

            iprinter.addText(textConfig, "line");
            textConfig.putString("font", "normal");
            textConfig.putString("align", "left");
            textConfig.putBoolean("linefeed", true);
            iprinter.addText(textConfig, "温馨提示：");

            textConfig.putString("font", "small");
            textConfig.putString("align", "left");
            textConfig.putBoolean("linefeed", true);
            // Repeats the on-screen tips with escaped straight quotes in place of the curly quotes
            // used in updateView, so edits must be made in both places.
            iprinter.addText(textConfig, "1. 您的爱车已产生停车费（具体产生金额请登录\"云港易泊\"微信小程序，或关注\"云港易泊\"公众号进行查询），30天内缴清，将不影响个人信用，感谢您的支持和配合。");

            textConfig.putString("font", "small");
            textConfig.putString("align", "left");
            textConfig.putBoolean("linefeed", true);
            iprinter.addText(textConfig, "2. 路边泊位（停车场）停车费仅为资源占用费，不含车辆保管费，请妥善保管个人物品。");
            textConfig.putString("font", "normal");
            // Five newline lines are queued after the tips at normal font before startPrinter
            // runs.
            iprinter.addText(textConfig,"\n");
            iprinter.addText(textConfig,"\n");
            iprinter.addText(textConfig,"\n");
            iprinter.addText(textConfig,"\n");
            iprinter.addText(textConfig,"\n");
            // The listener gets the outcome: onFinish dismisses the dialog, shows a done message
            // and reports the urge, and onError dismisses it and rechecks the status.
            iprinter.startPrinter(new AidlPrinterListener.Stub() {
                @Override
                public void onFinish() throws RemoteException {
                    pd.dismiss();
                    Tools.showInfoDialog(getContext(), "打印完成");
                    reportUrgeOrder();  //催单上报
                }

                @Override
                public void onError(int errorCode, String msg) throws RemoteException {
                    pd.dismiss();
                    checkPrinterException();
                }
            });
            // The scaled public QR copy is recycled as soon as startPrinter returns, while the
            // original pubQRCode is kept for later prints.
            if (pubBitmap != null && !pubBitmap.isRecycled()) {
                pubBitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            pd.dismiss();
            checkPrinterException();
            return;
        }
    }
}
