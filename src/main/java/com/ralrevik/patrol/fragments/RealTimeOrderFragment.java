/*
 * Shows the ongoing parking order for one space and lets the patrol user act on it, or offers
 * order creation when the space is free. onCreate reads the space, arrears and score details from
 * the arguments. onResume then fetches the order by space id, redraws the cached currentOrder
 * through updateUI, or shows the create view. updateUI fills the labels and photos and starts a
 * one-second timer that onStop disposes. Buttons open other fragments inside ContainerActivity,
 * and onActivityResult routes their results and camera captures by request code. Captures go to
 * one shared temp file and are scaled on a worker thread, then either uploaded at once or held in
 * a view's tag until the manual stop request sends them.
 */
package com.ralrevik.patrol.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;
import com.ralrevik.AppBase;
import com.ralrevik.BuildConfig;
import com.ralrevik.ContainerActivity;
import com.ralrevik.R;
import com.ralrevik.base.BaseFragment;
import com.ralrevik.patrol.datamanager.OrderDataManager;
import com.ralrevik.patrol.datamodel.OrderObject;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each PhotoView's tag doubles as state. A null tag means an empty slot that a tap fills with a
 * camera shot. A non-null tag holds the shown image, a Uri from the server or a local file path,
 * and a long press replaces it. Most handlers dereference currentOrder, so they assume the detail
 * view is only reached after an order has loaded.
 */
public class RealTimeOrderFragment extends BaseFragment {
    /**
     * btn_addEndterImage fills whichever entry photo slot is still hidden. btn_addExitImage does
     * the same for the two manual-stop evidence slots and only appears once the stop panel is
     * opened.
     */
    ImageButton btn_addEndterImage, btn_addExitImage, btn_moreEnter;
    Button btn_ceateOrder, btn_print, btn_payAll, btn_setDoubleFare;
    Button btn_stopPrepare, btn_stopCancel, btn_stopConfirm, btn_viewEvidence, btn_modifyPlate, btn_resetScore, btn_continue_charge;
    TextView label_orderNumber, label_orderStatus, label_orderTime, label_plateNumber, label_parkSpaceNumber;
    TextView label_parkAddress, label_startTime, label_orderFrom, label_isDoubleFare, tv_plateScore, tv_arreasNum;
    PhotoView imageview_1, imageview_2, coveredImageView, manualImage_1, manualImage_2;
    ScrollView detailView;
    FrameLayout layoutArreasNum;

    View coveredLayout, manualLayout, createView, stopManualLayout, forensicsLayout;
    TextView label_manualID, label_manualTime, label_manualContent;
    Button timeChooseBtn, dayChooseBtn;
    TextView lastForensicsTimeLabel;
    Button btn_forensics;

    /**
     * isTaken picks the detail view over the create view on each resume. isStopManualPrepared is
     * raised when the stop panel opens and lowered on cancel. isArrears gates the pay-all button
     * and the arrears row.
     */
    boolean isTaken, isStopManualPrepared, isArrears;
    /**
     * Plate confidence taken from the arguments; the reset button is enabled only below 100, and a
     * successful reset sets it to 100.
     */
    int iScore;

    /**
     * imgTempPath is the single camera output file, built lazily in the external cache dir and
     * overwritten by every capture. capturePath is the scaled copy made from it, named by the
     * capture time to the second.
     */
    String sParkSpaceID, sParkSpaceNumber, imgTempPath, capturePath;

    /**
     * Arguments key telling whether the space already has an ongoing order.
     */
    public final static String K_IS_TAKEN = "is_taken";

    /**
     * Request codes for the camera and the child screens. onActivityResult treats every code other
     * than REQ_CREATE_ORDER, REQ_MODIFY_PLATE and REQ_SET_DOUBLE_FARE as a camera capture.
     */
    public static final int REQ_MODIFY_IMAGE_1 = 0;
    public static final int REQ_MODIFY_IMAGE_2 = 1;
    public static final int REQ_ADD_EVIDENCE_IMAGE_1 = 2;
    public static final int REQ_ADD_EVIDENCE_IMAGE_2 = 3;
    public static final int REQ_CREATE_ORDER = 4;
    public static final int REQ_MODIFY_PLATE = 5;
    public static final int REQ_SET_DOUBLE_FARE = 6;
    public static final int REQ_FORENSICSTIME = 7;

    /**
     * Null until fetchRTOrder parses a response. Cleared after a new order is created, so the next
     * onResume fetches it again.
     */
    OrderObject currentOrder;
    RxPermissions mRxPermission;
    /**
     * The running one-second timer started by updateUI, or null; disposed in onStop and before
     * each restart.
     */
    Disposable mDisposable;

    /**
     * The arguments must carry K_IS_TAKEN and the space, arrears and score keys read in onCreate.
     */
    public static RealTimeOrderFragment newInstance(Bundle args) {
        RealTimeOrderFragment fragment = new RealTimeOrderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public RealTimeOrderFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is dereferenced without a check, so the fragment must be built with
        // arguments, as newInstance does; missing keys fall back to false, null and 0.
        Bundle bundle = getArguments();
        isTaken = bundle.getBoolean(K_IS_TAKEN);
        sParkSpaceID = bundle.getString(Constants.K_PARK_SPACE_ID);
        sParkSpaceNumber = bundle.getString(Constants.K_PARK_SPACE_NUMBER);
        isArrears = bundle.getBoolean(Constants.K_IS_ARREARS);
        iScore = bundle.getInt(Constants.K_SCORE);
        // RxPermissions is bound to this fragment here, before any view exists, and the camera
        // buttons use it later.
        mRxPermission = new RxPermissions(this);
    }

    @Override
    public void onResume() {
        // Runs on first show and on return from every child screen. Results are delivered before
        // onResume, so a newly created order (isTaken set, currentOrder cleared) is fetched here.
        super.onResume();
        if (isTaken) {
            detailView.setVisibility(View.VISIBLE);
            createView.setVisibility(View.GONE);
            if (currentOrder == null) {
                fetchRTOrder(sParkSpaceID);
            } else {
                // A cached order is simply redrawn, which also restarts the timer that onStop
                // disposed.
                updateUI();
            }
        } else {
            detailView.setVisibility(View.GONE);
            createView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a non-null currentOrder. Redraws every detail field from it and replaces any
     * running timer, so it can be called after each fetch or resume.
     */
    private void updateUI() {
        // The plate text used for an unplated car. Such an order cannot use pay-all, and the print
        // button refuses it.
        boolean hasPlate = !currentOrder.getLicencePlate().equals("无牌");
        btn_payAll.setEnabled(hasPlate);
        label_orderNumber.setText(String.format("订单编号：%s", currentOrder.getOrderNumber()));
        // The status label is fixed, since the order on this screen is always marked on-going.
        label_orderStatus.setText("状态：进行中");
        label_orderTime.setText(String.format("计时：%s", currentOrder.getTimeInterval()));
        label_plateNumber.setText(String.format("车牌号：%s", currentOrder.getLicencePlate()));
        label_parkAddress.setText(String.format("停车路段：%s", currentOrder.getParkName()));
        label_parkSpaceNumber.setText(String.format("泊位号：%s", currentOrder.getParkSpaceNumber()));

        label_startTime.setText(String.format("开始时间：%s", currentOrder.getStartTime()));
        label_orderFrom.setText(String.format("订单来源：%s", currentOrder.isCreatedAuto() ? "系统创建" : "人工创建"));
        btn_print.setEnabled(true);

        label_isDoubleFare.setText(String.format("双倍收费：%s", currentOrder.isDoubleFare() ? "是" : "否"));
        btn_setDoubleFare.setEnabled(!currentOrder.isDoubleFare());
        // This later assignment wins: pay-all is enabled only for a plated car with arrears.
        btn_payAll.setEnabled(hasPlate && isArrears);
        ArrayList<String> enterImgs = currentOrder.getEnterImageURLs();
        // Entry URLs are shown newest first. With three URLs a, b, c, imageview_1 gets c and
        // imageview_2 gets b; the second slot is used only when there are at least two URLs.
        if (!enterImgs.isEmpty()) {
            imageview_1.setVisibility(View.VISIBLE);
            String path = enterImgs.get(enterImgs.size() - 1);
            loadRemoteImageAutoFit(path, imageview_1);
            // A non-null tag marks the slot as filled, so a tap no longer opens the camera and a
            // long press replaces the photo.
            imageview_1.setTag(Uri.parse(path));

            if (enterImgs.size() > 1 && enterImgs.get(1) != null) {
                imageview_2.setVisibility(View.VISIBLE);
                // Both entry slots are filled, so the add button has nothing left to fill.
                btn_addEndterImage.setVisibility(View.GONE);
                String path2 = enterImgs.get(enterImgs.size() - 2);
                loadRemoteImageAutoFit(path2, imageview_2);
                imageview_2.setTag(Uri.parse(path2));
            }
        }
        // Continue-charge is hidden whenever an order is drawn.
        btn_continue_charge.setVisibility(View.GONE);

        btn_resetScore.setEnabled(iScore < 100);
        tv_plateScore.setText(String.format("车牌置信度：%d", iScore));

        List<String> coveredImgs = currentOrder.getOutImageURLs();
        // Only the most recent exit photo is shown; with no exit photos the whole section is
        // hidden.
        if (!coveredImgs.isEmpty()) {

            coveredLayout.setVisibility(View.VISIBLE);
            String imgPath = coveredImgs.get(coveredImgs.size() - 1);
            loadRemoteImageAutoFit(imgPath, coveredImageView);
        } else {
            coveredLayout.setVisibility(View.GONE);
        }

        // Disposing first keeps repeated calls from stacking timers, each of which would rewrite
        // the label every second.
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }

        // Only while resumed: a fetch answered after onStop leaves it to onResume. First tick
        // after one second, then every second. The handler writes to a TextView, so
        // results are observed on the main thread, and the interval is recomputed from the order
        // on each tick.
        if (isResumed()) mDisposable = Observable.interval(1, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        label_orderTime.setText(String.format("计时：%s", currentOrder.getTimeInterval()));
                    }
                }, new Consumer<Throwable>() {
                    // Timer errors are only printed, and the label then stops updating.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                });
        forensicsLayout.setVisibility(currentOrder.isCreatedAuto() ? View.GONE : View.VISIBLE);//如果是系统单的话，不显示取证UI。
        // The time is set whatever the source, but the layout holding it is hidden for
        // system-created orders.
        lastForensicsTimeLabel.setText(String.format("上次取证时间：%s", currentOrder.getLastForensicsTime()));
        // The arrears row opens the bill list and appears only when the space was flagged as in
        // arrears.
        layoutArreasNum.setVisibility(isArrears ? View.VISIBLE : View.GONE);
    }

    /**
     * Posts the space id with type 1, page 1 and page size 10, and takes the first element of the
     * returned data array as the ongoing order. An OK code with an empty array leaves currentOrder
     * as it was; called from onResume, that means null and an error toast. The progress dialog is
     * dismissed on every response and error, but cancelling it does not stop the request.
     */
    private void fetchRTOrder(String parkspace_id) {
        final LovelyProgressDialog dlg = new LovelyProgressDialog(getContext());
        dlg.setTopColorRes(R.color.colorAccent).setTitle("加载中...").setCancelable(true).show();
        Map<String, String> params = new HashMap<>();
        params.put("spaceId", parkspace_id);
        params.put("type", "1");
        params.put(Constants.PARAM_PAGE, "1");
        params.put(Constants.PARAM_PAGE_SIZE, "10");
        // The account token goes in the authorization header, as in every request in this class.
        String token = AppBase.getInstance().getAccount().getToken();
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.GET_ORDER_BY_SPACE_ID)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .addBodyParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", Constants.GET_ORDER_BY_SPACE_ID + response.toString());
                        String code = response.optString(Constants.REQ_CODE);
                        if (code.equals(Constants.RESPONSE_OK)) {
                            JSONArray array = response.optJSONArray(Constants.REQ_DATA);
                            if (array != null && array.length() > 0) {
                                JSONObject object = array.optJSONObject(0);
                                // The status is set again after parsing, so the order is marked
                                // on-going whatever the parse left.
                                currentOrder = new OrderObject(OrderObject.STATUS_ON_GOING);
                                currentOrder.getFromJSON(object);
                                currentOrder.setStatus(OrderObject.STATUS_ON_GOING);
                            }
                        } else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            AppBase.getInstance().backToLogin(getActivity());
                        } else {
                            String msg = response.optString(Constants.REQ_MSG);
                            Tools.showShortToast(getActivity(), msg);
                        }
                        // Reached for every code. A previously loaded order stays on screen if
                        // this response carried none.
                        if (currentOrder != null) {
                            updateUI();
                        } else {
                            Tools.showShortToast(getContext(), "获取实时订单信息异常");
                        }
                        dlg.dismiss();
                    }

                    @Override
                    public void onError(ANError anError) {
                        Tools.print("xy", "onError " + anError.getLocalizedMessage());
                        Tools.showShortToast(getContext(), "获取实时订单信息失败");
                        dlg.dismiss();
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mDisposable != null) {
            mDisposable.dispose();
            mDisposable = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout_ attributes from the XML are not
        // applied.
        View view = inflater.inflate(R.layout.realtime_order_layout, null);
        detailView = view.findViewById(R.id.rt_order_detail_layout);
        createView = view.findViewById(R.id.rt_order_create_layout);
        btn_ceateOrder = view.findViewById(R.id.rt_order_create_btn);
        // Opens order creation for this space; an OK result switches the fragment to detail mode.
        btn_ceateOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("keyTitle", "创建订单");
                bundle.putString(Constants.K_PARK_SPACE_NUMBER, sParkSpaceNumber);
                intent.putExtra("FragmentBundle", bundle);
                intent.putExtra("FragmentClass", CreateOrderFragment.class.getName());
                startActivityForResult(intent, REQ_CREATE_ORDER);
            }
        });

        layoutArreasNum = view.findViewById(R.id.rt_order_detail_to_arrears_list);
        layoutArreasNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContainerActivity.class);

                Bundle bundle = new Bundle();
                bundle.putString("keyTitle", "历史欠费");
                // The bill list receives the order through the shared OrderDataManager rather than
                // through the bundle.
                OrderDataManager.getInstance().setCurrentOrder(currentOrder);
                intent.putExtra("FragmentClass", BillListFragment.class.getName());
                intent.putExtra("FragmentBundle", bundle);
                startActivity(intent);
            }
        });
        tv_arreasNum = view.findViewById(R.id.rt_order_detail_arreas_num_lable);
        btn_print = view.findViewById(R.id.rt_order_print);
        btn_print.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (currentOrder.getLicencePlate().equals("无牌")) {
                    Tools.showInfoDialog(getContext(), "无牌车无法打印小票");
                } else {
                    Intent intent = new Intent(getActivity(), ContainerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("keyTitle", "打印小票");
                    OrderDataManager.getInstance().setCurrentOrder(currentOrder);
                    // The saved printer choice, or Constants.DEFAULT_PRINTER when none is saved,
                    // decides which printer fragment class is hosted. The order goes through
                    // OrderDataManager.
                    int selectedPrinter = AppBase.getInstance().getAppDatabase().getInt(Constants.K_PRINTER_CHOOSE, Constants.DEFAULT_PRINTER);
                    intent.putExtra("FragmentClass", BasePrinterFragment.getTargetPrinter(selectedPrinter));
                    intent.putExtra("FragmentBundle", bundle);
                    startActivity(intent);
                }
            }
        });
        btn_payAll = view.findViewById(R.id.rt_order_payall);
        btn_payAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("keyTitle", "合并补缴");
                // Only the plate is passed to the merged-payment screen.
                bundle.putString(Constants.K_PLATE_NUMBER, currentOrder.getLicencePlate());
                intent.putExtra("FragmentClass", MergePaymentsFragment.class.getName());
                intent.putExtra("FragmentBundle", bundle);
                startActivity(intent);
            }
        });

        label_orderNumber = view.findViewById(R.id.rt_order_number);
        label_orderStatus = view.findViewById(R.id.rt_order_status);
        label_orderTime = view.findViewById(R.id.rt_order_timer);
        label_plateNumber = view.findViewById(R.id.rt_order_plate_number);
        label_parkAddress = view.findViewById(R.id.rt_order_park_address);
        label_parkSpaceNumber = view.findViewById(R.id.rt_order_parkspace_number);
        label_startTime = view.findViewById(R.id.rt_order_start_time);
        label_orderFrom = view.findViewById(R.id.rt_order_from);
        btn_moreEnter = view.findViewById(R.id.rt_order_enter_more);

        btn_moreEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the full list of entry photos, beyond the two shown inline.
                toPhotoList(currentOrder.getEnterImageURLs(), PhotoListFragment.PHOTO_ENTER);
            }
        });
        btn_viewEvidence = view.findViewById(R.id.rt_order_to_evidence);
        btn_viewEvidence.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same list screen in evidence mode, fed with the order's forensics photo
                // URLs.
                toPhotoList(currentOrder.getForensicsImageURLs(), PhotoListFragment.PHOTO_EVIDENCE);
            }
        });
        btn_continue_charge = view.findViewById(R.id.rt_order_continue_to_charge);
        btn_continue_charge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The child screen opens only after the user confirms the dialog, and its OK
                // result is handled like a newly created order.
                Tools.showStandarDialog2(getContext(), "提示", "车辆未驶离并且没有遮挡物", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), ContainerActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("keyTitle", "继续计费");
                        bundle.putString(Constants.K_PARK_SPACE_NUMBER, currentOrder.getParkSpaceNumber());
                        bundle.putString(Constants.K_PLATE_NUMBER, currentOrder.getLicencePlate());
                        intent.putExtra("FragmentBundle", bundle);
                        intent.putExtra("FragmentClass", CreateOrderFragment.class.getName());
                        startActivityForResult(intent, REQ_CREATE_ORDER);
                    }
                });
            }
        });
        tv_plateScore = view.findViewById(R.id.rt_order_plate_score);
        btn_resetScore = view.findViewById(R.id.rt_order_reset_score);
        btn_resetScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.showStandarDialog2(getContext(), "提示", "确认车牌无误，修正车牌置信度？", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends 100 as the new confidence for this order.
                        resetPlateScore(currentOrder.getOrderID(), 100);
                    }
                });
            }
        });

        manualLayout = view.findViewById(R.id.rt_order_from_manual_layout);
        label_manualID = view.findViewById(R.id.rt_order_manual_manager);
        label_manualTime = view.findViewById(R.id.rt_order_manual_time);
        label_manualContent = view.findViewById(R.id.rt_order_manual_content);

        label_isDoubleFare = view.findViewById(R.id.rt_order_is_double_fare);
        btn_setDoubleFare = view.findViewById(R.id.rt_order_double_fare_btn);
        btn_setDoubleFare.setOnClickListener(new View.OnClickListener() {
            // On an OK result, onActivityResult marks the order as double fare and disables this
            // button without refetching.
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("keyTitle", "设置双倍收费");
                bundle.putString(Constants.K_ORDER_ID, currentOrder.getOrderID());
                bundle.putString(Constants.K_PARK_SPACE_NUMBER, currentOrder.getParkSpaceNumber());
                intent.putExtra("FragmentBundle", bundle);
                intent.putExtra("FragmentClass", SetDoubleFareFragment.class.getName());
                startActivityForResult(intent, REQ_SET_DOUBLE_FARE);
            }
        });

        imageview_1 = view.findViewById(R.id.rt_order_imageview_1);
        // Taps act only on an empty slot and long presses only on a filled one, so the two
        // listeners never both start the camera.
        imageview_1.setOnClickListener(mAddPhotoListener);
        imageview_1.setOnLongClickListener(imageOnLongClick);
        imageview_2 = view.findViewById(R.id.rt_order_imageview_2);
        imageview_2.setOnLongClickListener(imageOnLongClick);
        imageview_2.setOnClickListener(mAddPhotoListener);

        btn_modifyPlate = view.findViewById(R.id.rt_order_plate_modify_btn);
        btn_modifyPlate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ContainerActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("keyTitle", "修正车牌");
                bundle.putString(Constants.K_ORDER_ID, currentOrder.getOrderID());
                bundle.putString(Constants.K_PARK_SPACE_NUMBER, currentOrder.getParkSpaceNumber());
                bundle.putString(Constants.K_PLATE_NUMBER, currentOrder.getLicencePlate());
                intent.putExtra("FragmentBundle", bundle);
                intent.putExtra("FragmentClass", ModifyPlateFragment.class.getName());
                startActivityForResult(intent, REQ_MODIFY_PLATE);
            }
        });

        btn_addEndterImage = view.findViewById(R.id.rt_order_add_enter_img_btn);
        btn_addEndterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShown is false while the view or any ancestor is hidden, so the first hidden
                // slot gets the capture: imageview_1, then imageview_2.
                PhotoView target = !imageview_1.isShown() ? imageview_1 : imageview_2;
                changePhotoAction(target);
            }
        });

        coveredLayout = view.findViewById(R.id.rt_order_covered_layout);
        coveredImageView = view.findViewById(R.id.rt_order_covered_imageview);


        btn_stopPrepare = view.findViewById(R.id.rt_order_stop_prepare);
        btn_stopPrepare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reveals the manual stop panel; the layout change this causes scrolls the detail
                // view to the bottom.
                stopManualLayout.setVisibility(View.VISIBLE);
                btn_stopPrepare.setVisibility(View.GONE);
                btn_addExitImage.setVisibility(View.VISIBLE);
                isStopManualPrepared = true;
            }
        });

        stopManualLayout = view.findViewById(R.id.rt_order_manual_stop_layout);
        stopManualLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Fires on every layout change of the panel, keeping its confirm buttons in view
                // as it grows.
                detailView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        timeChooseBtn = view.findViewById(R.id.rt_order_choose_time);
        timeChooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is parsed at the fixed positions of HH:mm:ss set below: "14:05:37"
                // gives 14, 5 and 37. The picker has no seconds, so the old seconds are kept:
                // choosing 9:30 yields "09:30:37".
                String s = timeChooseBtn.getText().toString();
                int hour = Integer.valueOf(s.substring(0, 2));
                int min = Integer.valueOf(s.substring(3, 5));
                final int sec = Integer.valueOf(s.substring(6, 8));
                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        timeChooseBtn.setText(String.format("%02d:%02d:%02d", hourOfDay, minute, sec));
                    }
                }, hour, min, true);
                timePickerDialog.show();
            }
        });
        dayChooseBtn = view.findViewById(R.id.rt_order_choose_day);
        dayChooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Year, month and day are cut from fixed positions of the yyyy-MM-dd text set
                // below.
                String s = dayChooseBtn.getText().toString();
                int year = Integer.valueOf(s.substring(0, 4));
                int month = Integer.valueOf(s.substring(5, 7));
                int day = Integer.valueOf(s.substring(8, 10));
                // the picker counts months from 0
                DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        dayChooseBtn.setText(String.format("%d-%02d-%02d", year, month + 1, dayOfMonth));
                    }
                }, year, month - 1, day);
                DatePicker picker = datePickerDialog.getDatePicker();
                // The end date can range from the order's start date to today.
                picker.setMaxDate(new Date().getTime());
                picker.setMinDate(Tools.formatTime(currentOrder.getStartTime()));
                datePickerDialog.show();
            }
        });
        // Both buttons start at the current moment. Characters 0 to 9 of yyyy-MM-dd HH:mm:ss are
        // the date and 11 to 18 the time, the formats the pickers above parse back.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        String currentDateTime = dateFormat.format(new Date()); // 获取当前时间
        dayChooseBtn.setText(currentDateTime.substring(0, 10));
        timeChooseBtn.setText(currentDateTime.substring(11, 19));

        btn_addExitImage = view.findViewById(R.id.rt_order_add_exit_img_btn);
        btn_addExitImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills manualImage_1 first, then manualImage_2.
                if (!manualImage_1.isShown()) {
                    changePhotoAction(manualImage_1);
                } else {
                    changePhotoAction(manualImage_2);
                }
            }
        });
        btn_stopCancel = view.findViewById(R.id.rt_order_stop_cancel);
        btn_stopCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the tags matters: stopOrderReq requires manualImage_1's tag and uploads
                // every non-null tag, so cancelled photos are not sent later.
                stopManualLayout.setVisibility(View.GONE);
                btn_stopPrepare.setVisibility(View.VISIBLE);

                isStopManualPrepared = false;
                manualImage_1.setTag(null);
                manualImage_1.setImageResource(R.drawable.ic_add_24dp);
                manualImage_1.setVisibility(View.GONE);
                manualImage_2.setTag(null);
                manualImage_2.setImageResource(R.drawable.ic_add_24dp);
                manualImage_2.setVisibility(View.GONE);

            }
        });

        btn_stopConfirm = view.findViewById(R.id.rt_order_stop_confirm);
        btn_stopConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new LovelyStandardDialog(getActivity())
                        .setPositiveButton("立即停止", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The plate is read when the user confirms, so a plate corrected
                                // earlier through ModifyPlate is the one sent.
                                stopOrderReq(currentOrder.getLicencePlate());
                            }
                        })
                        .setNegativeButton("取消", null)
                        .setTopColorRes(R.color.colorAccent)
                        .setIconTintColor(Color.WHITE)
                        .setIcon(R.drawable.ic_info_outline_black_24dp)
                        .setMessage("立即终止该订单计时？")
                        .create().show();

            }
        });


        manualImage_1 = view.findViewById(R.id.rt_order_manual_exit_imageview_1);
        manualImage_1.setOnClickListener(mAddPhotoListener);
        manualImage_1.setOnLongClickListener(imageOnLongClick);
        manualImage_2 = view.findViewById(R.id.rt_order_manual_exit_imageview_2);
        manualImage_2.setOnClickListener(mAddPhotoListener);
        manualImage_2.setOnLongClickListener(imageOnLongClick);


        forensicsLayout = view.findViewById(R.id.rt_order_forensics_layout);
        lastForensicsTimeLabel = view.findViewById(R.id.rt_order_lastForensics_time);
        btn_forensics = view.findViewById(R.id.rt_order_forensics);
        btn_forensics.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("CheckResult")
            @Override
            public void onClick(View view) {
                // RxPermissions emits true only when both permissions are granted.
                mRxPermission
                        .request(Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(new io.reactivex.rxjava3.functions.Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Throwable {
                                if (granted) {
                                    if (imgTempPath == null) {
                                        // Created once and reused, so every capture overwrites the
                                        // same temp file.
                                        imgTempPath = String.format("%s/temp.jpg", getContext().getExternalCacheDir().getPath());
                                    }
                                    Intent startCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // A FileProvider URI lets the camera app write the full-size
                                    // shot into the temp file.
                                    Uri uri = FileProvider.getUriForFile(getContext(), BuildConfig.FILES_AUTHORITY, new File(imgTempPath));
                                    startCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                    // onActivityResult scales the result and uploads it as a
                                    // forensics photo.
                                    startActivityForResult(startCamera, REQ_FORENSICSTIME);
                                } else {
                                    Tools.showShortToast(getContext(), "请先开启相机权限");
                                }
                            }
                        });
            }
        });

        return view;
    }

    /**
     * Posts the order id and the new confidence. Success updates iScore, the label and the button
     * locally. A network error only closes the dialog, leaving the old score shown.
     */
    private void resetPlateScore(String orderId, int pre) {
        final LovelyProgressDialog loadingDlg = new LovelyProgressDialog(getActivity());
        loadingDlg.setTopColorRes(R.color.colorPrimary)
                .setTitle("重置置信度...")
                .setIcon(R.drawable.ic_cast_connected_24)
                .setIconTintColor(Color.WHITE)
                .show();

        Map<String, String> params = new HashMap<>();
        params.put("orderId", orderId);
        params.put("pre", String.valueOf(pre));

        String token = AppBase.getInstance().getAccount().getToken();
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.MODIFY_SCORE)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .addBodyParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (loadingDlg != null) loadingDlg.dismiss();
                        String code = response.optString(Constants.REQ_CODE);
                        if (code.equals(Constants.RESPONSE_OK)) {
                            String msg = response.optString(Constants.REQ_MSG);
                            Tools.showInfoDialog(getContext(), msg);
                            iScore = 100;
                            btn_resetScore.setEnabled(false);
                            tv_plateScore.setText("车牌置信度：100");
                        } else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            AppBase.getInstance().backToLogin(getActivity());
                        } else {
                            String msg = response.optString(Constants.REQ_MSG);
                            Tools.showShortToast(getActivity(), msg);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (loadingDlg != null) loadingDlg.dismiss();
                    }
                });
    }

    /**
     * Only an empty slot, one with a null tag, opens the camera from a tap.
     */
    protected View.OnClickListener mAddPhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() == null) changePhotoAction((PhotoView) view);
        }
    };

    /**
     * Only a filled slot is replaced from a long press; returning false leaves the long press
     * unconsumed.
     */
    private View.OnLongClickListener imageOnLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (view.getTag() != null) changePhotoAction((PhotoView) view);
            return false;
        }
    };

    /**
     * Opens the photo list with the order's id, space, plate and the given URLs. The title is the
     * space number followed by the entry or evidence caption, chosen by photoType.
     */
    protected void toPhotoList(ArrayList<String> aList, int photoType) {
        Intent intent;
        intent = new Intent(getActivity(), ContainerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("keyTitle", currentOrder.getParkSpaceNumber() + (photoType == PhotoListFragment.PHOTO_ENTER ? ": 进场图片" : ": 取证图片"));
        bundle.putInt(Constants.K_PHOTO_TYPE, photoType);

        bundle.putString(Constants.K_ORDER_ID, currentOrder.getOrderID());
        bundle.putString(Constants.K_PARK_SPACE_NUMBER, currentOrder.getParkSpaceNumber());
        bundle.putString(Constants.K_PLATE_NUMBER, currentOrder.getLicencePlate());
        bundle.putStringArrayList(Constants.K_ORDER_PHOTO_LIST, aList);

        intent.putExtra("FragmentClass", PhotoListFragment.class.getName());
        intent.putExtra("FragmentBundle", bundle);
        startActivity(intent);
    }

    /**
     * Asks for camera and storage permissions, then starts the camera writing into imgTempPath.
     * The request code is chosen from the target view's id, and onActivityResult uses it to decide
     * where the shot goes.
     */
    protected void changePhotoAction(PhotoView target) {
        mRxPermission
                .request(Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new io.reactivex.rxjava3.functions.Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Throwable {
                        if (granted) {
                            int requestCode = REQ_MODIFY_IMAGE_1;
                            switch (target.getId()) {
                                case R.id.rt_order_imageview_2:
                                    requestCode = REQ_MODIFY_IMAGE_2;
                                    break;
                                case R.id.rt_order_manual_exit_imageview_1:
                                    requestCode = REQ_ADD_EVIDENCE_IMAGE_1;
                                    break;
                                case R.id.rt_order_manual_exit_imageview_2:
                                    requestCode = REQ_ADD_EVIDENCE_IMAGE_2;
                                    break;
                                // imageview_1, and any other view, fall back to
                                // REQ_MODIFY_IMAGE_1.
                                default:
                                    break;
                            }
                            if (imgTempPath == null) {
                                imgTempPath = String.format("%s/temp.jpg", getContext().getExternalCacheDir().getPath());
                            }
                            Intent startCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            Uri uri = FileProvider.getUriForFile(getContext(), BuildConfig.FILES_AUTHORITY, new File(imgTempPath));
                            startCamera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            startActivityForResult(startCamera, requestCode);
                        } else {
                            Tools.showShortToast(getContext(), "请先开启相机权限");
                        }
                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results change nothing, so an aborted capture leaves the slot and
        // its tag untouched.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == REQ_CREATE_ORDER) {
            // Clearing the order and marking the space taken makes the following onResume fetch
            // the new order.
            currentOrder = null;
            isTaken = true;
            return;
        }
        if (requestCode == REQ_MODIFY_PLATE) {
            // The plate changes locally only when the child returns one; nothing is refetched.
            if (data != null) {
                String newPlate = data.getStringExtra(Constants.K_PLATE_NUMBER);
                if (newPlate != null) {
                    currentOrder.setLicencePlate(newPlate);
                    label_plateNumber.setText(String.format("车牌号：%s", newPlate));
                }
            }
        } else if (requestCode == REQ_SET_DOUBLE_FARE) {
            // No data is read from the child; an OK result alone marks the order as double fare.
            currentOrder.setDoubleFareState(true);
            label_isDoubleFare.setText("双倍收费：是");
            btn_setDoubleFare.setEnabled(false);
        } else {
            // Every remaining code is a camera capture. Scaling the temp file runs off the main
            // thread, and when BitmapScale reports failure nothing else happens.
            new Thread() {
                public void run() {
                    String strDateFormat = "yyyyMMdd_HHmmss";
                    SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
                    String curDtTime = sdf.format(new Date());
                    // The scaled copy is named by the time to the second, so captures in different
                    // seconds get their own files while the temp file is reused.
                    capturePath = String.format("%s/%s.jpg", getContext().getExternalCacheDir().getPath(), curDtTime);
                    if (Tools.BitmapScale(imgTempPath, capturePath)) {
                        // View changes and the uploads that follow are posted back to the main
                        // thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (requestCode == REQ_MODIFY_IMAGE_1) {
                                    // The tag is set before the upload because modifyEnterImage
                                    // reads the path from it; the new picture is displayed only
                                    // after the server accepts it.
                                    imageview_1.setTag(capturePath);
                                    modifyEnterImage(imageview_1, currentOrder.getOrderID());
                                } else if (requestCode == REQ_MODIFY_IMAGE_2) {
                                    imageview_2.setTag(capturePath);
                                    modifyEnterImage(imageview_2, currentOrder.getOrderID());

                                } else if (requestCode == REQ_ADD_EVIDENCE_IMAGE_1) {
                                    // Evidence photos are only shown and tagged here; they are
                                    // uploaded with the stop request.
                                    manualImage_1.setVisibility(View.VISIBLE);
                                    manualImage_1.setTag(capturePath);
                                    Glide
                                            .with(getActivity())
                                            .load(capturePath)
                                            .skipMemoryCache(true)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .placeholder(R.drawable.ic_hourglass_full_24)
                                            .error(R.drawable.ic_add_alert_36dp)
                                            .into(manualImage_1);
                                } else if (requestCode == REQ_ADD_EVIDENCE_IMAGE_2) {
                                    manualImage_2.setVisibility(View.VISIBLE);
                                    // With the second evidence slot filled, the add button has
                                    // nothing left to fill.
                                    btn_addExitImage.setVisibility(View.GONE);
                                    manualImage_2.setTag(capturePath);
                                    Glide
                                            .with(getActivity())
                                            .load(capturePath)
                                            .skipMemoryCache(true)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .placeholder(R.drawable.ic_hourglass_full_24)
                                            .error(R.drawable.ic_add_alert_36dp)
                                            .into(manualImage_2);
                                } else if (requestCode == REQ_FORENSICSTIME) {
                                    // Forensics shots are uploaded right away, and skipped if the
                                    // scaled file is missing.
                                    File file = new File(capturePath);
                                    if (file.exists()) {
                                        uploadForensics(currentOrder.getLicencePlate(), currentOrder.getParkSpaceNumber(), file);
                                    }
                                }
                            }
                        });
                    }
                }
            }.start();
        }
    }

    /**
     * Uploads the local file whose path is the view's tag as a new entry photo for the order, and
     * displays it in the view only on an OK code. The tag must be a String path, which
     * onActivityResult sets before calling; a null tag only logs and returns.
     */
    protected void modifyEnterImage(final PhotoView imageView, String order_id) {
        final Object imagePathTag = imageView.getTag();
        if (imagePathTag == null) {
            Tools.print("xy", "imageView tag == null");
            return;
        }

        final LovelyProgressDialog loadingDlg = new LovelyProgressDialog(getActivity());
        loadingDlg.setTopColorRes(R.color.colorPrimary)
                .setTitle("修改请求中...")
                .setIcon(R.drawable.ic_cast_connected_24)
                .setIconTintColor(Color.WHITE)
                .show();

        Map<String, String> params = new HashMap<>();
        params.put("orderId", order_id);
        ArrayList<File> imgFiles = new ArrayList<>();
        imgFiles.add(new File((String) imagePathTag));

        String token = AppBase.getInstance().getAccount().getToken();
        // Multipart request: the order id as a text part and the file under the part name "file".
        Rx2AndroidNetworking.upload(Constants.BASE_URL_PATROL() + "/app/appOperate/updateOrder")
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .addMultipartParameter(params)
                .addMultipartFileList("file", imgFiles)
                .build().setUploadProgressListener(new UploadProgressListener() {
            @Override
            public void onProgress(long bytesUploaded, long totalBytes) {
                // Percent sent: 300 of 1200 bytes gives 25. The float cast keeps the division from
                // truncating to 0 before the multiply; 0 of 0 gives NaN, which the int cast turns
                // into 0.
                int progressPercent = (int) ((float) bytesUploaded / totalBytes * 100);
                loadingDlg.setTitle(String.format("修改请求中...%d%%", progressPercent));
            }
        })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", "/app/appOperate/updateOrder" + response.toString());
                        if (loadingDlg != null) loadingDlg.dismiss();
                        String code = response.optString(Constants.REQ_CODE);
                        if (code.equals(Constants.RESPONSE_OK)) {
                            // Memory and disk caches are skipped, so Glide reads the new local
                            // file rather than a cached earlier image.
                            Glide
                                    .with(RealTimeOrderFragment.this)
                                    .load((String) imagePathTag)
                                    .skipMemoryCache(true)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .placeholder(R.drawable.ic_hourglass_full_24)
                                    .error(R.drawable.ic_add_alert_36dp)
                                    .into(imageView);
                            // A slot filled from the add button was hidden, so it is revealed
                            // here, and the add button is hidden once the second slot is in use.
                            if (!imageView.isShown()) {
                                imageView.setVisibility(View.VISIBLE);
                                if (imageView.getId() == R.id.rt_order_imageview_2) btn_addEndterImage.setVisibility(View.GONE);
                            }
                            Tools.showShortToast(getActivity(), "修改成功");
                        } else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            AppBase.getInstance().backToLogin(getActivity());
                        } else {
                            String msg = response.optString(Constants.REQ_MSG);
                            Tools.showShortToast(getActivity(), msg);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // On failure the view keeps its old picture while its tag already holds
                        // the new path, so the slot counts as filled.
                        Tools.showShortToast(getActivity(), anError.getLocalizedMessage());
                        if (loadingDlg != null) loadingDlg.dismiss();
                    }
                });
    }

    /**
     * Ends the order by hand with the chosen end time and the evidence photos. The first evidence
     * photo is required, and the end time, built as "date time" from the two picker buttons, must
     * not be before the order start. On an OK code the user confirms, and the hosting activity is
     * closed.
     */
    private void stopOrderReq(String sPlate) {

        if (manualImage_1.getTag() == null) {
            Tools.showInfoDialog(getContext(), "停止订单需添加取证照片");
            return;
        }
        String dayStr = dayChooseBtn.getText().toString();
        String timeStr = timeChooseBtn.getText().toString();
        String endTimeStr = String.format("%s %s", dayStr, timeStr);

        // Both times go through Tools.formatTime and are compared as numbers; only a strictly
        // earlier end is rejected, so equal times pass.
        long endTime = Tools.formatTime(endTimeStr);
        long startTime = Tools.formatTime(currentOrder.getStartTime());
        if (startTime > endTime) {
            Tools.showInfoDialog(getContext(), "结束时间早于订单开始时间，请重新设置！");
            return;
        }


        final LovelyProgressDialog loadingDlg = new LovelyProgressDialog(getActivity());
        loadingDlg.setTopColorRes(R.color.colorPrimary)
                .setTitle("正在结束订单...0%")
                .setIcon(R.drawable.ic_cast_connected_24)
                .setIconTintColor(Color.WHITE)
                .show();

        Map<String, String> params = new HashMap<>();
        params.put("plate", sPlate);
        params.put("orderId", currentOrder.getOrderID());
        params.put("space", currentOrder.getParkSpaceNumber());
        params.put("time", endTimeStr);
        // deviceStatus and carColor are sent as fixed values, while carType comes from the order.
        params.put("deviceStatus", "1");
        params.put("carType", currentOrder.getCarType());
        params.put("carColor", "5");


        ArrayList<File> imgFiles = new ArrayList<>();

        // Files are added in slot order: the first photo, then the optional second.
        if (manualImage_1.getTag() != null) {
            imgFiles.add(new File((String) manualImage_1.getTag()));
        }

        if (manualImage_2.getTag() != null) {
            imgFiles.add(new File((String) manualImage_2.getTag()));
        }
        String token = AppBase.getInstance().getAccount().getToken();

        Rx2AndroidNetworking.upload(Constants.BASE_URL_PATROL() + Constants.CREATE_OR_END_ORDER)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .addMultipartParameter(params)
                .addMultipartFileList("file", imgFiles)
                .build().setUploadProgressListener(new UploadProgressListener() {
            @Override
            public void onProgress(long bytesUploaded, long totalBytes) {
                int progressPercent = (int) ((float) bytesUploaded / totalBytes * 100);
                loadingDlg.setTitle(String.format("正在结束订单...%d%%", progressPercent));
            }
        })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", Constants.CREATE_OR_END_ORDER + response.toString());
                        String code = response.optString(Constants.REQ_CODE);
                        if (loadingDlg != null) loadingDlg.dismiss();
                        // Success waits for the user to tap OK before finishing the activity,
                        // which also leaves this screen.
                        if (code.equals(Constants.RESPONSE_OK)) {
                            new LovelyStandardDialog(getActivity())
                                    .setTopColorRes(R.color.colorPrimary)
                                    .setIcon(R.drawable.ic_info_outline_black_24dp)
                                    .setIconTintColor(Color.WHITE)
                                    .setMessage("订单结束成功!")
                                    .setPositiveButton("确定", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            getActivity().finish();
                                        }
                                    })
                                    .show();
                        } else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            AppBase.getInstance().backToLogin(getActivity());
                        } else {
                            String msg = response.optString(Constants.REQ_MSG);
                            Tools.showInfoDialog(getActivity(), msg);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Tools.print("xy", "onError " + anError.getMessage());
                        Tools.showShortToast(getActivity(), anError.getLocalizedMessage());
                        if (loadingDlg != null) loadingDlg.dismiss();
                    }
                });
    }

    /**
     * Sends the order id as "id" with one photo. A failed code shows the response's "data" field.
     * A network error shows the network message when offline, else its error code.
     */
    private void uploadForensics(String plate, String spaceNumber, File file) {
        final LovelyProgressDialog loadingDlg = new LovelyProgressDialog(getActivity());
        loadingDlg.setTopColorRes(R.color.colorPrimary)
                .setTitle("图片上传中...%0")
                .setIcon(R.drawable.ic_cast_connected_24)
                .setIconTintColor(Color.WHITE)
                .show();

        Map<String, String> params = new HashMap<>();
        // Only the order id travels as text; the plate and space arguments are not sent.
        params.put("id", currentOrder.getOrderID());

        ArrayList<File> imgFiles = new ArrayList<>();

        imgFiles.add(file);
        String token = AppBase.getInstance().getAccount().getToken();
        Rx2AndroidNetworking.upload(Constants.BASE_URL_PATROL() + Constants.MANUAL_FORENSICS)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .addMultipartParameter(params)
                .addMultipartFileList("file", imgFiles)
                .build().setUploadProgressListener(new UploadProgressListener() {
            @Override
            public void onProgress(long bytesUploaded, long totalBytes) {
                int progressPercent = (int) ((float) bytesUploaded / totalBytes * 100);
                loadingDlg.setTitle(String.format("图片上传中...%d%%", progressPercent));
            }
        })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", Constants.MANUAL_FORENSICS + response.toString());
                        // The dialog closes before any result message is shown.
                        if (loadingDlg != null) loadingDlg.dismiss();
                        String code = response.optString(Constants.REQ_CODE);
                        if (code.equals(Constants.RESPONSE_OK)) {
                            Tools.showInfoDialog(getActivity(), "上传取证图片成功!");
                        } else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            AppBase.getInstance().backToLogin(getActivity());
                        } else {
                            String msg = response.optString(Constants.REQ_DATA);
                            Tools.showInfoDialog(getActivity(), msg);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Tools.print("xy", anError.getErrorDetail());
                        if (loadingDlg != null) loadingDlg.dismiss();
                        if (!Tools.isNetworkConnected(getContext())) {
                            Tools.showInfoDialog(getContext(), getString(R.string.network_disconnect));
                        } else {
                            Tools.showInfoDialog(getContext(), String.format("Error Code = %d", anError.getErrorCode()));
                        }
                    }
                });
    }

    /**
     * Loads the image at sPath as a bitmap and resizes the view to the screen width, keeping the
     * image's aspect ratio: an 800x600 bitmap on a 1080-pixel-wide screen gets height 1080 / 800 *
     * 600 = 810.
     */
    private void loadRemoteImageAutoFit(String sPath, ImageView imageView) {
        Glide
            .with(this)
            .asBitmap()
            .load(Uri.parse(sPath))
            .placeholder(R.drawable.ic_hourglass_full_24)
            .error(R.drawable.ic_add_alert_36dp)
            .into(new CustomTarget<Bitmap> (){
                @Override
                public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                    int iBitmapWidth = resource.getWidth();
                    int iBitmapHeight = resource.getHeight();
                    int iScreenWidth = AppBase.getInstance().iScreenWidth;
                    int iNewHeight = Math.round(iScreenWidth / (float)iBitmapWidth * iBitmapHeight);
                    // The new params are LinearLayout ones, so the view is expected to sit
                    // directly in a LinearLayout.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iScreenWidth, iNewHeight);
                    imageView.setLayoutParams(lp);
                    imageView.setPadding(5, 5, 5, 5);

                    imageView.setImageBitmap(resource);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }
            });
    }
}
