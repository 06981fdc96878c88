/*
 * Shows a roadside-parking payment notice for the order held by OrderDataManager, fetches that
 * order's payment QR code, and prints the notice on a bonded Bluetooth receipt printer. The
 * fragment binds PosprinterService in onCreate, and the binder that comes back is stored in the
 * static myBinder. When the binder arrives, the fragment silently reconnects to the printer
 * address saved by an earlier successful connect. The static ISCONNECT flag and the "0"/"1" tag on
 * the state button record the link state; every connect, disconnect and service callback updates
 * both. Printing is allowed only while ISCONNECT is true and a usable fareQRCode bitmap exists.
 * The ticket text is read back from the TextViews filled by updateView, so updateView must run
 * before a print.
 */
package com.ralrevik.patrol.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.StatusCallBack;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.service.PosprinterService;
import net.posprinter.utils.BitmapProcess;
import net.posprinter.utils.BitmapToByteData;
import net.posprinter.utils.DataForSendToPrinterPos58;
import net.posprinter.utils.DataForSendToPrinterPos80;
import net.posprinter.utils.StringUtils;

import org.json.JSONObject;

/**
 * Most widget fields are set in onCreateView, and requestPrintTicket later reads their text again
 * to build the printed ticket. billInfoTV and mQRDisposable are not declared here and come from
 * BasePrinterFragment.
 */
public class BTPrinterFragment extends BasePrinterFragment {

    /**
     * The order is read once in onCreate, and any later change in OrderDataManager does not reach
     * this fragment. When it is null, updateView and requestChargeQRCode return early.
     */
    OrderObject currentOrder;
    /**
     * Binarized payment QR code from the server. It is set only in onNext and recycled in
     * onDetach.
     */
    Bitmap fareQRCode;
    /**
     * Binarized copy of a raw resource image. It is shown on screen and printed below the payment
     * code.
     */
    Bitmap pubQRCode;

    LovelyChoiceDialog mDlgBTAddrs;

    TextView tv_title;
    TextView tv_orderNumber;
    TextView tv_plateNumber;
    TextView tv_parkName;
    TextView tv_parkSpaceNumber;
    TextView tv_startTime;
    TextView tv_workID;
    TextView tv_payWay;
    TextView tv_service;
    TextView tv_qrDesc;
    TextView tv_tips;

    ImageView iv_fareQRCode;
    ImageView iv_pubQRCode;
    ImageView iv_roateImg;
    LinearLayout pQRLayout;
    Button btn_refresh_qrcode;
    Button btn_confirmPrint;
    View ticketView;

    ImageButton mBtnState;

    /**
     * Static, so every instance of this fragment shares it. It becomes true only on a successful
     * connect or when a disconnect attempt fails, and false on connect failure, on a status
     * disconnect, or when the service disconnects.
     */
    public static boolean ISCONNECT = false;
    private BluetoothAdapter mBTAdapter;
    private ArrayAdapter<String> mBTBoudAdapter;



    public static BTPrinterFragment newInstance(Bundle args) {
        BTPrinterFragment btPrinterFragment = new BTPrinterFragment();
        btPrinterFragment.setArguments(args);
        return btPrinterFragment;
    }

    public BTPrinterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OrderDataManager supplies the order here, before any view exists; updateView and the
        // print job rely on this value.
        currentOrder = OrderDataManager.getInstance().getCurrentOrder();
        // The raw resource is looked up by the name given in BuildConfig.QR_RES_ID under the
        // application package, not by a compile-time R id.
        int pubQR = getResources().getIdentifier(BuildConfig.QR_RES_ID, "raw", BuildConfig.APPLICATION_ID);
        Bitmap oriQR = BitmapFactory.decodeResource(getResources(),pubQR);
        pubQRCode = Tools.binaryBitmap(oriQR);
        // The decoded bitmap is freed right after Tools.binaryBitmap has been applied, so only
        // pubQRCode remains.
        oriQR.recycle();

        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
        Intent printerService = new Intent(getActivity(), PosprinterService.class);
        // The printer service is bound when the fragment is created and unbound in onDestroy.
        // Reconnecting to the saved printer happens once the binding completes.
        getActivity().bindService(printerService, mSerconnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate. The static myBinder keeps its last value
        // after unbinding.
        getActivity().unbindService(mSerconnection);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The isRecycled checks skip bitmaps that are already recycled, so calling recycle twice
        // is avoided. requestPrintTicket also checks fareQRCode.isRecycled before printing.
        if (pubQRCode != null && !pubQRCode.isRecycled()) {
            pubQRCode.recycle();
        }
        if (fareQRCode != null && !fareQRCode.isRecycled()) {
            fareQRCode.recycle();
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent and without attaching, and the fragment
        // manager adds the returned view itself.
        View rootView = inflater.inflate(R.layout.bt_printer_layout,null,false);
        tv_title = rootView.findViewById(R.id.printer_title);
        tv_orderNumber = rootView.findViewById(R.id.bt_printer_order_number);
        tv_plateNumber = rootView.findViewById(R.id.bt_printer_plate_number);
        tv_parkName = rootView.findViewById(R.id.bt_printer_park_name);
        tv_parkSpaceNumber = rootView.findViewById(R.id.bt_printer_park_space_number);
        tv_startTime = rootView.findViewById(R.id.bt_printer_order_start_time);
        tv_workID = rootView.findViewById(R.id.bt_printer_worker_id);
        tv_service = rootView.findViewById(R.id.bt_printer_service);
        tv_qrDesc= rootView.findViewById(R.id.bt_printer_qrcode_desc);
        tv_payWay = rootView.findViewById(R.id.bt_printer_pay_way);
        iv_pubQRCode = rootView.findViewById(R.id.bt_printer_public_qrcode);
        iv_fareQRCode = rootView.findViewById(R.id.bt_printer_qrcode_img);
        btn_confirmPrint = rootView.findViewById(R.id.bt_printer_confirm_button);
        btn_confirmPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ISCONNECT) {
                    // This report is sent as soon as the print job is queued, not after it
                    // finishes, and not when no job was queued. The urge record is sent
                    // separately, only once printing succeeds.
                    if (requestPrintTicket()) {
                        printActionToServer(currentOrder.getLicencePlate(), currentOrder.getLicenceplatecolor(), currentOrder.getCarType());
                    }

                } else {
                    // When no printer link is active, nothing is queued; an info dialog says the
                    // Bluetooth device is not connected.
                    Tools.showInfoDialog(getContext(), "蓝牙设备未链接");
                }
            }
        });
        ticketView = rootView.findViewById(R.id.bt_printer_main_view);
        btn_refresh_qrcode = rootView.findViewById(R.id.bt_printer_refresh_QRCode);
        btn_refresh_qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh button hides itself while a new request runs. onError or a null
                // bitmap in onNext makes it visible again.
                btn_refresh_qrcode.setVisibility(View.GONE);
                requestChargeQRCode();
            }
        });
        iv_roateImg = rootView.findViewById(R.id.bt_printer_rotate_img);
        mBtnState = rootView.findViewById(R.id.bt_printer_state_button);
        mBtnState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Tag "0" means disconnected, so a tap opens the bonded-device picker; "1", set
                // after a successful connect, asks for confirmation and then disconnects.
                if (v.getTag().equals("0")){
                    findAvalibleDevice(mBTAdapter);
                } else {
                    Tools.showStandarDialog2(getContext(), "提示", "", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (ISCONNECT) {
                                // A disconnect is sent only if the flag says a link exists. On
                                // failure the flag stays true and the button keeps its connected
                                // look.
                                myBinder.DisconnectCurrentPort(new TaskCallback() {
                                    @Override
                                    public void OnSucceed() {
                                        ISCONNECT = false;
                                        mBtnState.setBackgroundResource(R.drawable.ripple_gray_bg);
                                        mBtnState.setImageResource(R.drawable.ic_bluetooth_24);
                                        mBtnState.setTag("0");
                                        Tools.showShortToast(getContext(), "蓝牙链接已断开！");
                                    }
                                    @Override
                                    public void OnFailed() {
                                        ISCONNECT = true;
                                        Tools.showShortToast(getContext(), "断开蓝牙链接失败！");
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
        pQRLayout = rootView.findViewById(R.id.bt_printer_qrcode_layout);
        tv_tips = rootView.findViewById(R.id.bt_printer_tips);
        // This step has to come before updateView below, because updateView sets billInfoTV's text
        // and visibility.
        billInfoTV = rootView.findViewById(R.id.bt_printer_bill_info_label);
        //请求缴费二维码
        requestChargeQRCode();
        //用当前订单数据更新界面
        updateView();

        return rootView;
    }

    protected void updateView() {
        if (currentOrder == null) {
            return;
        }

        // Ongoing orders hide the order number. The print job likewise skips that line for the
        // same status.
        tv_orderNumber.setVisibility(currentOrder.getStatus() == OrderObject.STATUS_ON_GOING? View.GONE:View.VISIBLE);
        tv_orderNumber.setText(String.format("订单编号: %s", currentOrder.getOrderNumber()));
        tv_plateNumber.setText(String.format("车牌号码：%s", currentOrder.getLicencePlate()));
        tv_parkName.setText(String.format("停车路段：%s",currentOrder.getParkName()));
        tv_parkSpaceNumber.setText(String.format("泊 位 号：%s",currentOrder.getParkSpaceNumber()));
        tv_startTime.setText(String.format("入场时间：%s",currentOrder.getStartTime()));
        // The inspector line shows the nickname of the logged-in account, not data from the order.
        tv_workID.setText(String.format("巡 查 员：%s", AppBase.getInstance().getAccount().getNickName()));
        tv_title.setText("路边停车缴费提示单");

        // The start time is still filled in above and still printed, even though this view hides
        // it.
        tv_startTime.setVisibility(View.GONE);
        tv_payWay.setGravity(Gravity.CENTER);
        tv_payWay.setText("缴费二维码");
        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append("温馨提示：\n1. 您的爱车已产生停车费（具体产生金额请登录“示例泊车服务”微信小程序，或关注“示例泊车服务”公众号进行查询），30天内缴清，将不影响个人信用，感谢您的支持和配合。\n2. 路边泊位（停车场）停车费仅为资源占用费，不含车辆保管费，请妥善保管个人物品。\n");
        // Characters 5 up to 88 are bold. Index 5 falls just after the five-character heading, so
        // the heading itself stays regular. The end index is fixed, so editing the text above
        // shifts what gets bolded.
        style.setSpan(new StyleSpan(Typeface.BOLD),5,88, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        tv_tips.setText(style);
        tv_service.setVisibility(View.GONE);
        if (pubQRCode != null) {
            iv_pubQRCode.setImageBitmap(pubQRCode);
        }

        // With no arrears the text is also cleared, and the print job prints this label only when
        // its text is non-empty.
        if (currentOrder.getArrearsNum() > 0) {
            billInfoTV.setVisibility(View.VISIBLE);
            billInfoTV.setText(String.format("未缴费用：  %s元\n未缴笔数：  %d",
                    Tools.getCostYuan(currentOrder.getArrearsAmount()),
                    currentOrder.getArrearsNum()
                    ));
        } else {
            billInfoTV.setVisibility(View.GONE);
            billInfoTV.setText("");
        }
    }

    /** 向服务器同步打印过程(催款记录)*/
    protected void reportUrgeOrder() {

        // Formats the device's local time now as text like 2000-01-31 08:05:09, sent as urgeTime.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateUrgeTime = sdf.format(new Date());
        String token = AppBase.getInstance().getAccount().getToken();
        String userId = AppBase.getInstance().getAccount().getID();

        // Posts the urge record with the account token as a header. The order ID goes in the
        // walletId field. Unlike the QR request, this uses the plain callback API rather than an
        // Rx observable.
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.URGE_TO_PAY)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .addBodyParameter("userId",userId)
                .addBodyParameter("walletId",currentOrder.getOrderID())
                .addBodyParameter("urgeTime", dateUrgeTime)
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                // The response code is only read and logged, and the branches below take no action
                // for any result.
                Tools.print("xy",Constants.URGE_TO_PAY + response.toString());
                String codeStr = response.optString(Constants.REQ_CODE);
                if (codeStr.equals(Constants.RESPONSE_OK) ) {

                } else if (codeStr.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {

                } else {

                }

            }
            @Override
            public void onError(ANError anError) {
                // A network or server failure is only logged; no retry follows, and the user is
                // not told.
                Tools.print("xy", String.format("Error Code = %d", anError.getErrorCode()));
            }
        });


    }

    /**发起缴费二维码请求
     */
    protected void requestChargeQRCode() {
        // With no order there is nothing to request, so the spinner and refresh button stay as
        // they are.
        if (currentOrder == null) {
            return;
        }

        // The rotating image acts as a loading indicator. The onNext and onError paths each stop
        // and hide it.
        Animation rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_amin);
        iv_roateImg.setVisibility(View.VISIBLE);
        iv_roateImg.startAnimation(rotateAnim);

        String token = AppBase.getInstance().getAccount().getToken();
        Rx2ANRequest.PostRequestBuilder request;
        // An ongoing order asks for its code by plate, plate colour and car type as path segments.
        // Any other status posts type "1" in the body and the order ID as the "list" query
        // parameter.
        if (currentOrder.getStatus() == OrderObject.STATUS_ON_GOING) {
            request = Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.GET_ONGOING_PAYCODE + "/"
                    + currentOrder.getLicencePlate() + "/"
                    + currentOrder.getLicenceplatecolor()+ "/"
                    + currentOrder.getCarType() )
                    .addHeaders(Constants.PARAM_AUTHOR_KEY, token);

        } else {
            request = Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.GET_PAYCODE)
                    .addHeaders(Constants.PARAM_AUTHOR_KEY, token);
            request.addBodyParameter("type","1").addQueryParameter("list",currentOrder.getOrderID());
        }

        // observeOn comes after map, so both the download and Tools.binaryBitmap run on the io
        // scheduler. Only the results are handled on the main thread.
        request.build().getBitmapObservable()
                .subscribeOn(Schedulers.io())
                .map(new Function<Bitmap, Bitmap>() {
                    @Override
                    public Bitmap apply(Bitmap bitmap) throws Exception {
                        return Tools.binaryBitmap(bitmap);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is kept in the base class field mQRDisposable.
                        mQRDisposable = d;
                    }
                    @Override
                    public void onNext(Bitmap bitmap) {
                        iv_roateImg.clearAnimation();
                        iv_roateImg.setVisibility(View.GONE);
                        // A null result shows the refresh button so the user can retry, and the
                        // previous fareQRCode stays unchanged.
                        if (bitmap == null) {
                            btn_refresh_qrcode.setVisibility(View.VISIBLE);

                        } else {
                            // A newly fetched bitmap replaces fareQRCode without recycling the one
                            // it replaces.
                            fareQRCode = bitmap;
                            iv_fareQRCode.setImageBitmap(bitmap);
                        }
                    }
                    @Override
                    public  void onError(Throwable e) {
                        Tools.print("xy", "charge onError + " + e.getLocalizedMessage());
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

    /**
     * showPro is false for the silent reconnect from onServiceConnected, where no progress dialog
     * is shown. The dialog is created in both cases, but shown and dismissed only when showPro is
     * true.
     */
    private void connectBT(String btAddr,boolean showPro) {

        final LovelyProgressDialog pd = new LovelyProgressDialog(getContext());
        if (showPro) {
            pd.setMessage("蓝牙链接中...");
            pd.setTopColorRes(R.color.alpha_blue);
            pd.create();
            pd.show();
        }

        // Requires myBinder, which is set only once the service is bound.
        myBinder.ConnectBtPort(btAddr, getActivity(), new TaskCallback() {
            @Override
            public void OnSucceed() {
                ISCONNECT = true;
                if (showPro) {
                    pd.dismiss();
                }
                // The state button switches to its disconnect look and tag "1", so the next tap
                // offers to disconnect.
                mBtnState.setBackgroundResource(R.drawable.ripple_red_bg);
                mBtnState.setImageResource(R.drawable.ic_bluetooth_disabled_24);
                mBtnState.setTag("1");
                if (getActivity() != null) {
                    Tools.showShortToast(getActivity(),"蓝牙设备已链接");
                }
                // Only a successful connect saves the address, so the next onServiceConnected
                // reconnects to the last working printer. apply writes the value asynchronously.
                AppBase.getInstance().getAppDatabase().edit().putString(Constants.K_BT_ADDR,btAddr).apply();
            }
            @Override
            public void OnFailed() {
                ISCONNECT = false;
                if (showPro) {
                    pd.dismiss();
                }
                if (getActivity() != null) {
                    Tools.showShortToast(getActivity(),"蓝牙设备链接失败");
                }
            }
        }, new StatusCallBack() {
            @Override
            public void onDsiconnect() {
                ISCONNECT = false;
                mBtnState.setBackgroundResource(R.drawable.ripple_gray_bg);
                mBtnState.setImageResource(R.drawable.ic_bluetooth_24);
                mBtnState.setTag("0");
                if (showPro) {
                    pd.dismiss();
                }
                if (getActivity() != null) {
                    Tools.showShortToast(getActivity(),"蓝牙设备链接失败");
                }
            }
        });
    }

    // 发现可用的蓝牙
    private void findAvalibleDevice(BluetoothAdapter btAdapter){
        // Only devices paired in system settings are offered; no discovery scan is started here.
        final Set<BluetoothDevice> btDevices = btAdapter.getBondedDevices();
        // While the system is scanning, the method returns early with a toast asking the user to
        // try again later.
        if (btAdapter != null && btAdapter.isDiscovering()) {
            Tools.showShortToast(getContext(),"系统正在扫描，请稍后再试。");
            return;
        }
        if (btDevices.size() > 0) {
          List<String> data = new ArrayList<>();

            for(BluetoothDevice device : btDevices)
            {
                // Each entry is the device name, a newline, then the address. The selection
                // handler depends on this layout.
                data.add(device.getName() + "\n" + device.getAddress());
            }

            new LovelyChoiceDialog(getContext()).setTitle("已配对设备")
                    .setTopColorRes(R.color.alpha_blue)
                    .setItems(data, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                @Override
                public void onItemSelected(int position, String item) {
                    // Element 1 after splitting on the newline is the address part of the entry.
                    String addr = item.split("\n")[1];
                    connectBT(addr,true);
                }
            }).create().show();

        } else {
            // With no bonded devices, Bluetooth is either switched off, and the system enable
            // prompt opens with request code 1, or it is on and the user is told to pair a device
            // first.
            if (!mBTAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            } else {
                if (getActivity() != null) {
                    Tools.showInfoDialog(getActivity(),"未发现已经配对的蓝牙设备，请先进行蓝牙设备配对后再试。");
                }
            }
        }
    }

    /**为打印小票设定数据源 */
    protected boolean requestPrintTicket() {
        // Returns false, which stops the caller from reporting the print, when the payment code is
        // missing or already recycled.
        if (fareQRCode == null || fareQRCode.isRecycled()) {
            Tools.showInfoDialog(getContext(), "请刷新收款二维码后再打印");
            return false;
        }
        final LovelyProgressDialog pd = new LovelyProgressDialog(getContext());
        pd.setTopColorRes(R.color.colorAccent);
        pd.setMessage("打印中...");
        pd.create();
        pd.show();

        // The job is queued and this method returns true at once. Success and failure arrive later
        // through the TaskCallback, and both dismiss the progress dialog.
        myBinder.WriteSendData(new TaskCallback() {
            @Override
            public void OnSucceed() {
                pd.dismiss();
                if (getActivity() != null) {
                    Tools.showShortToast(getContext(),"打印完成！");
                    // The urge record goes to the server only after the printer reports success
                    // and only while the fragment is still attached.
                    reportUrgeOrder();  //向服务器报告本次打印结果
                }
            }
            @Override
            public void OnFailed() {
                pd.dismiss();
                if (getActivity() != null) {
                    Tools.showShortToast(getActivity(),"链接设备(蓝牙打印机)失败！请确认打印设备类型");
                }
            }
        }, new ProcessData() {
            @Override
            public List<byte[]> processDataBeforeSend() {
                // The byte arrays are sent in list order, so the order of the adds below is the
                // layout of the ticket, top to bottom.
                List<byte[]> list=new ArrayList<byte[]>();
                list.add(DataForSendToPrinterPos58.initializePrinter());
                list.add(DataForSendToPrinterPos58.setAbsolutePrintPosition(90, 0));
                // The enlarged size set here applies only to the title; the initializePrinter call
                // at the start of each printTextLine resets it.
                list.add(DataForSendToPrinterPos58.selectCharacterSize(15));

                list.add(StringUtils.strTobytes("路内停车缴费单"));
                list.add(DataForSendToPrinterPos58.printAndFeedLine());
                list.add(DataForSendToPrinterPos58.printAndFeedLine());

                // Uses the same status check as updateView, so an ongoing order prints no
                // order-number line.
                if (currentOrder.getStatus() != OrderObject.STATUS_ON_GOING) {
                    printTextLine(list,tv_orderNumber.getText().toString());
                }
                printTextLine(list,tv_plateNumber.getText().toString());
                printTextLine(list,tv_parkName.getText().toString());
                printTextLine(list,tv_parkSpaceNumber.getText().toString());
                printTextLine(list,tv_startTime.getText().toString());
                printTextLine(list,tv_workID.getText().toString());

                list.add(DataForSendToPrinterPos58.printAndFeedLine());
                printTextLine(list,"-----------------------------");

                printTextLine(list,"缴费二维码");
                printBitmapLine(list, fareQRCode);
                // bill_info
                if (billInfoTV.getText().toString().length() > 0) {
                    printTextLine(list, billInfoTV.getText().toString());
                }
                printTextLine(list,"-----------------------------");
                printTextLine(list,"微信扫码关注，绑定车牌，缴费更轻松");
                printBitmapLine(list, pubQRCode);

                printTextLine(list,"温馨提示：");
                // The printed tips are separate literals from the on-screen span in updateView, so
                // a change to one does not reach the other.
                printTextLine(list,"1. 您的爱车已产生停车费（具体产生金额请登录\"示例泊车服务\"微信小程序，或关注\"示例泊车服务\"公众号进行查询），30天内缴清，将不影响个人信用，感谢您的支持和配合。");
                printTextLine(list,"2. 路边泊位（停车场）停车费仅为资源占用费，不含车辆保管费，请保管好自己的个人物品。");
                list.add(DataForSendToPrinterPos58.printAndFeedLine());
                list.add(DataForSendToPrinterPos58.printAndFeedLine());
                return list;
            }

            // Each line resets the printer, sends the string's bytes, then feeds one line, so no
            // formatting carries over from earlier entries.
            private void printTextLine(List<byte[]> list, String strValue) {
                list.add(DataForSendToPrinterPos58.initializePrinter());
                list.add(StringUtils.strTobytes(strValue));
                list.add(DataForSendToPrinterPos58.printAndFeedLine());
            }

            private void printBitmapLine(List<byte[]> list, Bitmap bmp) {
                list.add(DataForSendToPrinterPos80.initializePrinter());
                // BitmapProcess.cutBitmap splits the image into strips, and each strip is sent as
                // its own centred raster image with threshold conversion. Two line feeds then
                // separate it from the next block.
                List<Bitmap> bitmaps = BitmapProcess.cutBitmap(50,bmp);

                for (int i=0; i < bitmaps.size(); i++) {
                    list.add(DataForSendToPrinterPos80.printRasterBmp(0,bitmaps.get(i),
                            BitmapToByteData.BmpType.Threshold, BitmapToByteData.AlignType.Center,384));
                }
                list.add(DataForSendToPrinterPos80.printAndFeedLine());
                list.add(DataForSendToPrinterPos80.printAndFeedLine());
            }

        });
        return true;
    }

    /**蓝牙打印机连接服务 */
    public static IMyBinder myBinder;

    /**
     * Bound in onCreate and unbound in onDestroy. Its callbacks are the only place where myBinder
     * becomes available.
     */
    ServiceConnection mSerconnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            myBinder = (IMyBinder) service;
            Tools.print("xy", "onServiceConnected");
            // A missing key returns null, which skips the silent reconnect; the user must then
            // connect from the state button.
            mLastBTAddr = AppBase.getInstance().getAppDatabase().getString(Constants.K_BT_ADDR,null);
            if (mLastBTAddr != null) {
                connectBT(mLastBTAddr,false);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Tools.print("xy", "onServiceDisconnected");
            // Losing the service also drops the printer link, so the flag and button return to the
            // disconnected state.
            ISCONNECT = false;
            mBtnState.setBackgroundResource(R.drawable.ripple_gray_bg);
            mBtnState.setImageResource(R.drawable.ic_bluetooth_24);
            mBtnState.setTag("0");
        }
    };

    /**
     * Holds the saved printer address read when the service connects; nothing else in this class
     * reads it.
     */
    String mLastBTAddr;
}
