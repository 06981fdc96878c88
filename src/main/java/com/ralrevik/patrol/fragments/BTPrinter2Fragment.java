/*
 * Shows a roadside parking payment notice for the current order, fetches its payment QR code from
 * the server, and prints the same notice on the device's built-in printer through PrintUtil.
 * onCreate loads the order and a bundled public QR image, onCreateView binds the views and starts
 * the QR request, and updateView fills the labels. Printing reads its text back from those labels,
 * so updateView must run before a print. The fetched QR bitmap is stored in fareQRCode, which
 * printing requires. Both bitmaps are recycled in onDetach.
 */
package com.ralrevik.patrol.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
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
import com.example.lc_print_sdk.PrintUtil;
import com.ralrevik.AppBase;
import com.ralrevik.BuildConfig;
import com.ralrevik.R;
import com.ralrevik.patrol.datamanager.OrderDataManager;
import com.ralrevik.patrol.datamodel.OrderObject;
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

public class BTPrinter2Fragment extends BasePrinterFragment {

	// UI
	TextView tv_title;
	TextView tv_orderNumber;
	TextView tv_plateNumber;
	TextView tv_parkName;
	TextView tv_parkSpaceNumber;
	TextView tv_service;
	TextView tv_startTime;
	TextView tv_workID;
	TextView tv_qrDesc;
	TextView tv_payWay;
	TextView tv_tips;
	ImageView iv_pubQRCode;
	ImageView iv_fareQRCode;
	Button btn_confirmPrint;
	Button btn_refresh_qrcode;
	ImageView iv_roateImg;
	LinearLayout pQRLayout; // PAY QRCODE
	ImageButton mBtnState;
	View ticketView;

	// Data
	OrderObject currentOrder;
	/**
	 * Binarized copy of the bundled QR image, printed at the bottom of every ticket.
	 */
	Bitmap pubQRCode;
	/**
	 * Binarized payment QR code from the last successful request; it stays null until one
	 * succeeds, and printing is refused while it is null or recycled.
	 */
	Bitmap fareQRCode;

	/**
	 * The arguments bundle is only stored; the order shown comes from OrderDataManager, not from
	 * the bundle.
	 */
	public static BTPrinter2Fragment newInstance(Bundle bundle) {
		BTPrinter2Fragment fragment = new BTPrinter2Fragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May be null; updateView and requestChargeQRCode return early in that case.
		currentOrder = OrderDataManager.getInstance().getCurrentOrder();

		// The QR image is found by resource name in the "com.ralrevik.shaowu" package. The decoded
		// bitmap is recycled right after binarizing, so pubQRCode must not share its pixels.
		final int qrImgID = this.getResources().getIdentifier(BuildConfig.QR_RES_ID, "raw", BuildConfig.APPLICATION_ID);
		Bitmap bm = BitmapFactory.decodeResource(getResources(), qrImgID);
		pubQRCode = Tools.binaryBitmap(bm);
		bm.recycle();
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
	public void onDetach() {
		super.onDetach();
		// Both bitmaps are recycled here and not in onDestroyView, so a view recreated while the
		// fragment stays attached still has them to draw and print.
		if (pubQRCode != null && !pubQRCode.isRecycled())
			pubQRCode.recycle();
		if(fareQRCode != null && !fareQRCode.isRecycled())
			fareQRCode.recycle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Inflated with a null parent, so layout parameters on the root element of the layout are
		// not applied.
		View rootView = inflater.inflate(R.layout.bt_printer_layout, null);

		tv_title = rootView.findViewById(R.id.printer_title);
		tv_orderNumber = rootView.findViewById(R.id.bt_printer_order_number);
		tv_plateNumber = rootView.findViewById(R.id.bt_printer_plate_number);
		tv_parkName = rootView.findViewById(R.id.bt_printer_park_name);
		tv_parkSpaceNumber = rootView.findViewById(R.id.bt_printer_park_space_number);
		tv_startTime = rootView.findViewById(R.id.bt_printer_order_start_time);
		tv_workID = rootView.findViewById(R.id.bt_printer_worker_id);
		tv_service = rootView.findViewById(R.id.bt_printer_service);
		tv_qrDesc = rootView.findViewById(R.id.bt_printer_qrcode_desc);
		tv_payWay = rootView.findViewById(R.id.bt_printer_pay_way);
		iv_pubQRCode = rootView.findViewById(R.id.bt_printer_public_qrcode);
		iv_fareQRCode = rootView.findViewById(R.id.bt_printer_qrcode_img);
		btn_confirmPrint = rootView.findViewById(R.id.bt_printer_confirm_button);
		btn_confirmPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The print report is sent right away once the job is started, whatever the print
				// outcome, since printing finishes asynchronously. It is skipped when no job started.
				if (requestPrintTicket()) {
					// Report the print to the server.
					printActionToServer(
							currentOrder.getLicencePlate(),
							currentOrder.getLicenceplatecolor(),
							currentOrder.getCarType()
					);
				}
			}
		});

		ticketView = rootView.findViewById(R.id.bt_printer_main_view);

		btn_refresh_qrcode = rootView.findViewById(R.id.bt_printer_refresh_QRCode);
		btn_refresh_qrcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is hidden while a request runs and shown again by the request's
				// failure paths, so only one retry can be started at a time.
				btn_refresh_qrcode.setVisibility(View.GONE);
				requestChargeQRCode();
			}
		});

		iv_roateImg = rootView.findViewById(R.id.bt_printer_rotate_img);
		mBtnState = rootView.findViewById(R.id.bt_printer_state_button);

		pQRLayout = rootView.findViewById(R.id.bt_printer_qrcode_layout);
		tv_tips = rootView.findViewById(R.id.bt_printer_tips);
		// billInfoTV is declared in BasePrinterFragment; its text is checked later when printing.
		billInfoTV = rootView.findViewById(R.id.bt_printer_bill_info_label);

		// The QR request runs first so the spinner starts at once; the bitmap arrives later on the
		// main thread and fills the image view independently of updateView.
		requestChargeQRCode();
		updateView();

		return rootView;
	}

	/**
	 * Fills the labels from currentOrder. requestPrintTicket copies the label texts onto paper, so
	 * the printed ticket matches whatever this last wrote.
	 */
	protected void updateView() {
		if (currentOrder == null)
			return;

		// Ongoing orders hide the order number, and requestPrintTicket skips printing it under the
		// same condition.
		if (currentOrder.getStatus() == OrderObject.STATUS_ON_GOING) {
			tv_orderNumber.setVisibility(View.GONE);
		} else {
			tv_orderNumber.setVisibility(View.VISIBLE);
		}
		tv_orderNumber.setText(String.format("订单编号: %s", currentOrder.getOrderNumber()));
		tv_plateNumber.setText(String.format("车牌号码：%s", currentOrder.getLicencePlate()));
		tv_parkName.setText(String.format("停车路段：%s", currentOrder.getParkName()));
		tv_parkSpaceNumber.setText(String.format("泊 位 号：%s", currentOrder.getParkSpaceNumber()));
		tv_startTime.setText(String.format("入场时间：%s", currentOrder.getStartTime()));

		tv_workID.setText(String.format("巡 查 员：%s", AppBase.getInstance().getAccount().getNickName()));

		// 修改标题文字
		tv_title.setText("路边停车缴费提示单");
		// The start time label is hidden on screen, but its text is still printed by
		// requestPrintTicket.
		tv_startTime.setVisibility(View.GONE);
		tv_payWay.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		tv_payWay.setText("缴费二维码");

		SpannableStringBuilder ssb = new SpannableStringBuilder();
		String desc = "温馨提示：\n" +
				"1. 您的爱车已产生停车费（具体产生金额请登录“示例城市泊车”微信小程序，或关注“示例城市泊车”公众号进行查询），30天内缴清，将不影响个人信用，感谢您的支持和配合。\n" +
				"2. 路边泊位（停车场）停车费仅为资源占用费，不含车辆保管费，请妥善保管个人物品。\n";
		ssb.append(desc);
		// Bolds characters 5 to 87 of the tip text; with SPAN_EXCLUSIVE_INCLUSIVE, text inserted
		// at the span's end would also become bold.
		ssb.setSpan(new StyleSpan(Typeface.BOLD), 5, 88, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		tv_tips.setText(ssb);

		tv_service.setVisibility(View.GONE);

		if (pubQRCode != null) {
			iv_pubQRCode.setImageBitmap(pubQRCode);
		}

		// The arrears block appears only when the arrears count is above zero; the amount goes
		// through Tools.getCostYuan before display.
		if (currentOrder.getArrearsNum() > 0) {
			billInfoTV.setVisibility(View.VISIBLE);
			String sBillInfo = String.format(
					"未缴费用：  %s元\n" +
							"未缴笔数：  %d",
					Tools.getCostYuan(currentOrder.getArrearsAmount()),
					currentOrder.getArrearsNum()
			);
			billInfoTV.setText(sBillInfo);
		} else {
			billInfoTV.setVisibility(View.GONE);
			// Clearing the text matters because requestPrintTicket prints the bill info only when
			// this text is non-empty.
			billInfoTV.setText("");
		}
	}
	/**
	 * Called from the print callback when the printer reports state 0, that is, after a finished
	 * print; it posts the order ID and the current time.
	 */
	protected void reportUrgeOrder() {
		// The timestamp uses the device's default time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String time = df.format(new Date());
		String token = AppBase.getInstance().getAccount().getToken();
		String userId = AppBase.getInstance().getAccount().getID();
		Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.URGE_TO_PAY)
				.addHeaders(Constants.PARAM_AUTHOR_KEY, token)
				.addBodyParameter("userId", userId)
				.addBodyParameter("walletId", currentOrder.getOrderID())
				.addBodyParameter("urgeTime", time)
				.build()
				.getAsJSONObject(new JSONObjectRequestListener() {
					@Override
					public void onResponse(JSONObject jobj) {
						Tools.print("xy", Constants.URGE_TO_PAY + jobj.toString());
						String code = jobj.optString(Constants.REQ_CODE);
						if (code.equals(Constants.RESPONSE_OK)) {
						} else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
						}
					}
					@Override
					public void onError(ANError anError) {
						// Failures are only logged; nothing is retried or shown to the user.
						Tools.print("xy", String.format("Error Code = %d API=%s", anError.getErrorCode(), Constants.URGE_TO_PAY));
					}
				});
	}
	/**
	 * Shows a spinning image, then requests the payment QR bitmap; success stores it in
	 * fareQRCode, and null or failure shows the refresh button.
	 */
	protected void requestChargeQRCode() {
		if (currentOrder == null)
			return;
		Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_amin);
		iv_roateImg.setVisibility(View.VISIBLE);
		iv_roateImg.startAnimation(anim);

		String token = AppBase.getInstance().getAccount().getToken();

		Rx2ANRequest.PostRequestBuilder requestQRCode = null;
		// Ongoing orders ask for the code by plate, plate color and car type in the URL path;
		// other orders ask for it by order ID.
		if(currentOrder.getStatus() == OrderObject.STATUS_ON_GOING) {
			requestQRCode = Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.GET_ONGOING_PAYCODE + "/" +
					currentOrder.getLicencePlate() + "/" + currentOrder.getLicenceplatecolor() + "/" +
					currentOrder.getCarType())
					.addHeaders(Constants.PARAM_AUTHOR_KEY, token);
		} else {
			requestQRCode = Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.GET_PAYCODE)
					.addHeaders(Constants.PARAM_AUTHOR_KEY, token);
			requestQRCode.addBodyParameter("type", "1");
			requestQRCode.addQueryParameter("list", currentOrder.getOrderID());
		}
		// observeOn comes after map, so both the request and the binarization in map run on the io
		// scheduler. Only the result is handled on the main thread.
		requestQRCode.build().getBitmapObservable()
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
						// Kept so that BasePrinterFragment.onDestroyView can cancel a request
						// still running when the view is destroyed.
						mQRDisposable = d;
					}

					@Override
					public void onNext(Bitmap qrBmp) {
						iv_roateImg.clearAnimation();
						iv_roateImg.setVisibility(View.GONE);
						// A null bitmap is treated like a failure: the refresh button is shown and
						// fareQRCode keeps its previous value.
						if (qrBmp == null) {
							btn_refresh_qrcode.setVisibility(View.VISIBLE);
						} else {
							fareQRCode = qrBmp;
							iv_fareQRCode.setImageBitmap(qrBmp); // 顯示到螢幕.
						}
					}

					@Override
					public void onError(Throwable e) {
						Tools.print("xy", "charge onError + " + e.getLocalizedMessage());
						iv_roateImg.clearAnimation();
						iv_roateImg.setVisibility(View.GONE);
						// Showing the refresh button again lets the user retry after an error.
						btn_refresh_qrcode.setVisibility(View.VISIBLE);

					}

					@Override
					public void onComplete() {
						Tools.print("xy", "charge onComplete");
					}
				});
	}

	/**
	 * Sets up the shared PrintUtil instance and registers the result listener that reports each
	 * print outcome and closes retPd. It returns false only when setUnwindPaperLen throws a
	 * NullPointerException.
	 */
	private boolean initialPrinter(final LovelyProgressDialog retPd) {
		Context context = getActivity().getApplicationContext();

		PrintUtil.getInstance(context);
		try {
			PrintUtil.setUnwindPaperLen(60);
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		}
		PrintUtil.printEnableMark(false);
		PrintUtil.setPrintEventListener(new PrintUtil.PrinterBinderListener() {

			@Override
			public void onVersion(String version) {
				Tools.print("xyDebug", "Printer Version = " + version);
			}

			@Override
			public void onPrintCallback(int state) {
				Tools.print("xyDebug", "Printer onPrintCallback = " + state);

				// Per the messages shown: state 0 means the print finished, 2 means it failed, and
				// 1 or 3 mean no paper. Other states only close the dialog.
				switch (state) {
					case 0:
						// The callback can arrive after the fragment has left its activity, so
						// each action first checks getActivity().
						if (getActivity() != null) {
							Tools.showShortToast(getActivity(), "打印完成");
							reportUrgeOrder();	//催单上报
						}
						break;
					case 2:
						if (getActivity() != null)
							Tools.showInfoDialog(getActivity(), "打印失败。");
						break;
					case 3:
					case 1:
						if (getActivity() != null)
							Tools.showInfoDialog(getActivity(), "打印机缺纸");
						break;
					default:
						break;
				}
				// The progress dialog is closed for every state, including unknown ones.
				if (retPd != null)
					retPd.dismiss();
			}
		});

		return true;
	}

	/**
	 * 打印路边停车缴费提示单
	 */
	protected boolean requestPrintTicket() {
		// A print without a payment QR code is refused, and the method returns false so the click
		// handler sends no print report.
		if(fareQRCode == null || fareQRCode.isRecycled()) {
			Tools.showInfoDialog(getContext(), "请刷新收款二维码后再打印");
			return false;
		}

		final LovelyProgressDialog progressDailog = new LovelyProgressDialog(getContext())
				.setTopColorRes(R.color.colorAccent)
				.setMessage("打印中...");
		progressDailog.create().show();

		// On a failed setup the progress dialog is closed here, because the listener that would
		// close it was never registered.
		if (!initialPrinter(progressDailog)) {
			progressDailog.dismiss();
			Tools.showInfoDialog(getContext(), "打印机(PDA New)链接失败！请确认打印设备类型。");
			return false;
		}
		// Density and bold mode are set once and apply to all the text queued below.
		PrintUtil.printConcentration(25);
		PrintUtil.printTextBold(true);

		PrintUtil.printLine(2);
		PrintUtil.printText(2, 5, true, true, "路边停车缴费提示单");
		PrintUtil.printLine(2);

		// Matches updateView, which hides the order number for ongoing orders.
		if (currentOrder.getStatus() != OrderObject.STATUS_ON_GOING) {
			PrintUtil.printText(1, 2, false, false, tv_orderNumber.getText().toString() + "\n");
		}
		PrintUtil.printText(1, 2, false, false, tv_plateNumber.getText().toString() + "\n");
		PrintUtil.printText(1, 2, false, false, tv_parkName.getText().toString() + "\n");
		PrintUtil.printText(1, 2, false, false, tv_parkSpaceNumber.getText().toString() + "\n");
		PrintUtil.printText(1, 2, false, false, tv_startTime.getText().toString() + "\n");
		PrintUtil.printText(1, 2, false, false, tv_workID.getText().toString() + "\n");

		// Print fare QR code
		PrintUtil.printText(2, 1, false, false, "-----------------------------\n");
		PrintUtil.printText(2, 2, false, false, "缴费二维码\n");
		PrintUtil.printBitmap(2, fareQRCode);
		// Prints the arrears lines only when updateView left text in billInfoTV.
		if(billInfoTV.getText().toString().length() > 0)
			PrintUtil.printText(1, 2, false, false, billInfoTV.getText().toString() + "\n");

		PrintUtil.printLine(1);
		PrintUtil.printText(2, 2, false, false, "----------------------\n");
		PrintUtil.printText(2, 2, false, false, "微信扫码关注，停车缴费更轻松\n");
		PrintUtil.printBitmap(2, pubQRCode);

		PrintUtil.printText(2, 1, false, false, "-----------------------------\n");
		PrintUtil.printText(1, 2, true, false, "温馨提示：\n");
		PrintUtil.printText(1, 2, false, false,

				"1. 您的爱车已产生停车费（具体产生金额请登录\"示例城市泊车\"微信小程序，或关注\"示例城市泊车\"公众号进行查询），30天内缴清，" +
						"将不影响个人信用，感谢您的支持和配合。\n");

		PrintUtil.printText(1, 2, false, false,
				"2. 路边泊位（停车场）停车费仅为资源占用费，不含车辆保管费，请妥善保管个人物品。\n");

		PrintUtil.printLine(2);

		// Six blank lines feed the paper past the tear edge; start() then sends the queued job,
		// and its outcome arrives later through onPrintCallback.
		PrintUtil.printLine(6);
		PrintUtil.start();
		return true;
	}

}
