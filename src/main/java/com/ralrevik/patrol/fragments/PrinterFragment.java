/*
 * Shows a roadside parking payment notice for the current order and prints it on a handheld
 * printer. onCreate takes the current order from OrderDataManager and builds a binarized public QR
 * image, and onCreateView binds the views, starts the fare QR request and fills the text through
 * updateView. requestChargeQRCode downloads the fare QR code and binarizes it on a background
 * thread, then stores it in fareQRCode, which requestPrintTicket needs before it builds a ticket
 * from the on-screen text and both images. A successful print is reported through reportUrgeOrder,
 * and printer status codes become dialog messages in showPrinterTips.
 */
package com.ralrevik.patrol.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralrevik.AppBase;
import com.ralrevik.BuildConfig;
import com.ralrevik.R;
import com.ralrevik.patrol.datamanager.OrderDataManager;
import com.ralrevik.patrol.datamodel.OrderObject;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2ANRequest;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.urovo.util.PrinterHelper;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class PrinterFragment extends BasePrinterFragment {

    /**
     * Order that every method here reads; it is taken once in onCreate, and updateView and
     * requestChargeQRCode return early when it is null.
     */
    OrderObject currentOrder;

    /**
     * Binarized fare QR code from the server; it stays null until a request delivers a bitmap, and
     * requestPrintTicket refuses to print while it is null or recycled.
     */
    Bitmap fareQRCode;
    /**
     * Binarized default public QR image built in onCreate; it is shown in iv_pubQRCode and printed
     * under the fare code.
     */
    Bitmap pubQRCode;

    View ticketView;//打印票据View布局
    /**
     * A new helper is created for each print in requestPrintTicket; onStop closes the latest one,
     * if any.
     */
    PrinterHelper mPrinterHelper;//打印

    ImageView iv_pubQRCode;
    ImageView iv_fareQRCode;

    Button btn_confirmPrint;
    Button btn_refresh_qrcode;
    ImageView iv_roateImg;
    LinearLayout pQRLayout;

    TextView tv_title;
    TextView tv_orderNumber;
    TextView tv_plateNumber;
    TextView tv_parkName;
    TextView tv_parkSpaceNumber;
    TextView tv_startTime;
    TextView tv_workID;
    TextView tv_qrDesc;
    TextView tv_tips;
    TextView tv_service;
    TextView tv_payWay;

    public PrinterFragment() {
        // Required empty public constructor
    }

    public static PrinterFragment newInstance(Bundle params) {
        PrinterFragment fragment = new PrinterFragment();
        fragment.setArguments(params);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentOrder = OrderDataManager.getInstance().getCurrentOrder();
        //默认图片（公共图片）
        // The raw resource is looked up by name inside the package "com.ralrevik.shaowu", so the image
        // is only found when that package holds a raw resource named shaowu_qr.
        int imgRes = getResources().getIdentifier(BuildConfig.QR_RES_ID,"raw",BuildConfig.APPLICATION_ID);
        Bitmap cacheQRCode = BitmapFactory.decodeResource(getResources(),imgRes);
        // Only the binarized copy is kept, so the decoded source bitmap is recycled on the next
        // line.
        pubQRCode = Tools.binaryBitmap(cacheQRCode);
        cacheQRCode.recycle();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStop() {
        super.onStop();
        if (mPrinterHelper != null) {
            mPrinterHelper.close();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both bitmaps are checked for null and for being already recycled, so onDetach runs
        // safely even if no fare code ever arrived.
        if (pubQRCode != null && pubQRCode.isRecycled() == false){
            pubQRCode.recycle();
        }
        if (fareQRCode != null && fareQRCode.isRecycled() == false){
            fareQRCode.recycle();
        }
    }

    /**
     * Views are bound before requestChargeQRCode and updateView run, because both touch them;
     * billInfoTV is a field declared outside this class.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout.printer2_layout, null);
        tv_title = contentView.findViewById(R.id.printer_title);
        tv_orderNumber = contentView.findViewById(R.id.printer2_order_number);
        tv_plateNumber = contentView.findViewById(R.id.printer2_plate_number);
        tv_parkName = contentView.findViewById(R.id.printer2_park_name);
        tv_parkSpaceNumber = contentView.findViewById(R.id.printer2_park_space_number);
        tv_startTime = contentView.findViewById(R.id.printer2_order_start_time);
        tv_workID = contentView.findViewById(R.id.printer2_worker_id);
        tv_service = contentView.findViewById(R.id.printer2_service);
        tv_qrDesc = contentView.findViewById(R.id.printer2_qrcode_desc);
        tv_payWay = contentView.findViewById(R.id.printer2_pay_way);

        iv_pubQRCode = contentView.findViewById(R.id.printer2_public_qrcode);
        iv_fareQRCode = contentView.findViewById(R.id.printer2_qrcode_img);

        btn_confirmPrint = contentView.findViewById(R.id.printer2_confirm_button);
        btn_confirmPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // printActionToServer runs once requestPrintTicket has sent the ticket to the
                // printer, whatever the print outcome was, but not after an early return.
                if (requestPrintTicket())
                    printActionToServer(currentOrder.getLicencePlate(),currentOrder.getLicenceplatecolor(),currentOrder.getCarType());
            }
        });

        ticketView = contentView.findViewById(R.id.printer2_main_view);
        btn_refresh_qrcode = contentView.findViewById(R.id.printer2_refresh_QRCode);
        btn_refresh_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The refresh button stays hidden while a request runs and is shown again only on
                // a null bitmap or an error.
                btn_refresh_qrcode.setVisibility(View.GONE);
                requestChargeQRCode();
            }
        });

        iv_roateImg = contentView.findViewById(R.id.printer2_rotate_img);

        pQRLayout = contentView.findViewById(R.id.printer2_qrcode_layout);

        tv_tips = contentView.findViewById(R.id.printer2_tips);

        billInfoTV = contentView.findViewById(R.id.printer2_bill_info);

        // The QR request is asynchronous, so updateView fills the text at once while the spinner
        // runs.
        requestChargeQRCode();

        updateView();

        return contentView;
    }

    protected void updateView(){

        if(currentOrder == null) return;

        // For on-going orders the order number is hidden here and also left off the printout by
        // requestPrintTicket.
        tv_orderNumber.setVisibility(currentOrder.getStatus() == OrderObject.STATUS_ON_GOING ? View.GONE : View.VISIBLE );
        tv_orderNumber.setText(String.format("订单编号:%s",currentOrder.getOrderNumber()));

        tv_plateNumber.setText(String.format("车牌号码：%s",currentOrder.getLicencePlate()));
        tv_parkName.setText(String.format("停车路段：%s",currentOrder.getParkName()));
        tv_parkSpaceNumber.setText(String.format("泊 位 号：%s",currentOrder.getParkSpaceNumber()));
        tv_startTime.setText(String.format("入场时间：%s",currentOrder.getStartTime()));
        tv_workID.setText(String.format("巡 查 员：%s", AppBase.getInstance().getAccount().getNickName()));

        tv_title.setText("路边停车缴费提示单");

        // Start time is hidden on screen, but its text is still set above and printed by
        // requestPrintTicket.
        tv_startTime.setVisibility(View.GONE);

        tv_payWay.setGravity(Gravity.CENTER);
        tv_payWay.setText("缴费二维码");

        SpannableStringBuilder tipsContent = new SpannableStringBuilder();
        tipsContent.append("温馨提示：\n");
        tipsContent.append("1. 您的爱车已产生停车费（具体产生金额请登录“邵武智慧停车”微信小程序，或关注“邵武智慧停车”公众号进行查询），30天内缴清，将不影响个人信用，感谢您的支持和配合。\n");
        tipsContent.append("2. 路边泊位（停车场）停车费仅为资源占用费，不含车辆保管费，请妥善保管个人物品。\n");
        // The span offsets count characters in the builder: bolding starts at index 5, right after
        // the five-character heading "温馨提示：", and ends at 88, so editing the tip text shifts which
        // characters are bold.
        tipsContent.setSpan(new StyleSpan(Typeface.BOLD),5,88,Spannable.SPAN_EXCLUSIVE_INCLUSIVE);//加粗
        tv_tips.setText(tipsContent);

        tv_service.setVisibility(View.GONE);

        if(pubQRCode != null){
            iv_pubQRCode.setImageBitmap(pubQRCode);
        }

        // Arrears show only when the count is above zero; otherwise the text is cleared, so
        // requestPrintTicket's length check leaves the line off the ticket. For example, a count
        // of 2 gives "未缴笔数：  2" under the amount from Tools.getCostYuan.
        if(currentOrder.getiBillArrearsNum() > 0){
            billInfoTV.setVisibility(View.VISIBLE);
            billInfoTV.setText(String.format("未缴费用：  %s元\n未缴笔数：  %d",Tools.getCostYuan(currentOrder.getShouldMoney()),currentOrder.getiBillArrearsNum()));
        }else{
            billInfoTV.setVisibility(View.GONE);
            billInfoTV.setText("");
        }

    }


    //催单上报
    protected void reportUrgeOrder() {
        // The urge time is the device's local time, formatted to the second.
        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String tDate = sFormat.format(new Date());
        String token = AppBase.getInstance().getAccount().getToken();
        String userId = AppBase.getInstance().getAccount().getID();
        // The urge report posts the account user ID and sends the order ID as walletId, with the
        // account token in the auth header.
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.URGE_TO_PAY)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .addBodyParameter("userId", userId)
                .addBodyParameter("walletId", currentOrder.getOrderID())
                .addBodyParameter("urgeTime", tDate)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Each response is logged with the endpoint prefixed, and its status is
                        // read from the REQ_CODE field.
                        Tools.print("xy", Constants.URGE_TO_PAY + response.toString());
                        String code = response.optString(Constants.REQ_CODE);

                        if (code.equals(Constants.RESPONSE_OK)) {
                        } else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Only the error code is logged; the request is not retried and
                        // requestPrintTicket has already returned by then.
                        Tools.print("xy", String.format("Error Code = %d", anError.getErrorCode()));
                    }
                });

    }


    //获取计费二维码
    protected void requestChargeQRCode(){
        // With no order there is no spinner and no request.
        if(currentOrder == null) return;
        //启动动画
        Animation anim = AnimationUtils.loadAnimation(getContext(),R.anim.rotate_amin);
        iv_roateImg.setVisibility(View.VISIBLE);
        iv_roateImg.startAnimation(anim);

        String token = AppBase.getInstance().getAccount().getToken();
        String url = Constants.BASE_URL_PATROL() + Constants.GET_PAYCODE;

        // On-going orders use a different endpoint that carries plate, plate colour and car type
        // as path segments joined by "/", with no form fields.
        if(currentOrder.getStatus() == OrderObject.STATUS_ON_GOING){
            url = Constants.BASE_URL_PATROL() + Constants.GET_ONGOING_PAYCODE + "/" + currentOrder.getLicencePlate() + "/" + currentOrder.getLicenceplatecolor() + "/" + currentOrder.getCarType();
        }

        Rx2ANRequest.PostRequestBuilder formBody = Rx2AndroidNetworking.post(url)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token);
        // Other orders post type=1 and pass the order ID as the query parameter list.
        if(currentOrder.getStatus() != OrderObject.STATUS_ON_GOING){
            formBody.addBodyParameter("type", "1");
            formBody.addQueryParameter("list", currentOrder.getOrderID());
        }
        // The download and binarization run on the io scheduler, and the result is observed on the
        // main thread, so the view updates below are safe to make.
        formBody.build().getBitmapObservable()
                .subscribeOn(Schedulers.io())
                .map(new Function<Bitmap, Bitmap>() {
                    @Override
                    public Bitmap apply(Bitmap originBitMap) throws Exception {
                        return Tools.binaryBitmap(originBitMap);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is kept in mQRDisposable, a field outside this class,
                        // so the request can be disposed from there.
                        mQRDisposable = d;
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        iv_roateImg.clearAnimation();
                        iv_roateImg.setVisibility(View.GONE);
                        // A null bitmap is handled like a failure: the refresh button is offered,
                        // and fareQRCode keeps its previous value.
                        if (bitmap == null){
                            btn_refresh_qrcode.setVisibility(View.VISIBLE);
                            return;
                        }
                        fareQRCode = bitmap;
                        iv_fareQRCode.setImageBitmap(bitmap);
                    }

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
                });
    }
    //打印票据
    protected boolean requestPrintTicket() {
        // Printing needs a live fare QR code; without one the user is asked to refresh it, and
        // false stops the server report in the click handler.
        if(fareQRCode == null || fareQRCode.isRecycled() == true){
            Tools.showInfoDialog(getContext(),"请刷新收款二维码后再打印");
            return false;
        }
        //打印
        mPrinterHelper = new PrinterHelper();
        // If init fails, code 1 is passed on, which showPrinterTips turns into the "printer device
        // not found" message.
        boolean success = mPrinterHelper.initPrint(getContext());
        if (!success){
            showPrinterTips(1);
            return false;
        }

        //路内停车缴费单
        mPrinterHelper.addText("路内停车缴费单",2,1);
        mPrinterHelper.feedLine(1);
        if(currentOrder.getStatus() != OrderObject.STATUS_ON_GOING)
            mPrinterHelper.addText(tv_orderNumber.getText().toString(),1,0);
        mPrinterHelper.addText(tv_plateNumber.getText().toString(),1,0);
        mPrinterHelper.addText(tv_parkName.getText().toString(),1,0);
        mPrinterHelper.addText(tv_parkSpaceNumber.getText().toString(),1,0);
        // The start time view is hidden on screen but its text is still printed.
        mPrinterHelper.addText(tv_startTime.getText().toString(),1,0);
        mPrinterHelper.addText(tv_workID.getText().toString(),1,0);
        mPrinterHelper.feedLine(1);
        mPrinterHelper.addText("----------------------",1,1);
        mPrinterHelper.addText("缴费二维码",1,1);

        // Arrears text is empty when updateView found no arrears, so this line is skipped then.
        if(billInfoTV.getText().toString().length() > 0){
            mPrinterHelper.addText(billInfoTV.getText().toString(),1,0);
        }

        mPrinterHelper.appendBitmap(fareQRCode,1);
        mPrinterHelper.addText("----------------------",1,1);
        mPrinterHelper.addText("微信扫码关注，停车缴费更轻松",1,1);
        mPrinterHelper.appendBitmap(pubQRCode,1);
        mPrinterHelper.addText("----------------------",1,1);
        mPrinterHelper.addText("温馨提示：",1,0);
        mPrinterHelper.addText("1. 您的爱车已产生停车费（具体产生金额请登录\"邵武智慧停车\"微信小程序，或关注\"邵武智慧停车\"公众号进行查询），30天内缴清，将不影响个人信用，感谢您的支持和配合。", 1,0);
        mPrinterHelper.addText("2. 路边泊位（停车场）停车费仅为资源占用费，不含车辆保管费，请保管好自己的个人物品。",1,0);

        // The helper is closed before the result is handled; a result of 0 triggers the urge
        // report, and any other code goes to showPrinterTips.
        int result = mPrinterHelper.startPrint();
        mPrinterHelper.close();
        if (result != 0)
        {
            showPrinterTips(result);
        }
        else
        {
            //处理业务数据(上报)
            reportUrgeOrder();	//催单上报
        }
        // True is returned once the print was attempted, even when startPrint gave an error code.
        return true;
    }


    /**
     * Maps printer status codes to messages shown in a dialog; code 1, sent on init failure, and
     * any unlisted code get the same "device not found" text, and the negative codes name specific
     * device states.
     */
    protected void showPrinterTips(int result){
        String tips;
        switch (result){
            case 1:
                tips = "找不到打印设备(手持PDA)，请确认打印设备类型";
                break;
            case 0:
                tips = "打印完成";
                break;
            case -257:
                tips = "设备驱动异常";
                break;
            case -256:
                tips = "设备异常";
                break;
            case -4:
                tips = "设备工作中";
                break;
            case -3:
                tips = "电压不足";
                break;
            case -2:
                tips = "设备过热";
                break;
            case -1:
                tips = "纸张不足";
                break;
            default:
                tips = "找不到打印设备(手持PDA)，请确认打印设备类型";
                break;
        }
        Tools.showInfoDialog(getActivity(),tips);
    }
}
