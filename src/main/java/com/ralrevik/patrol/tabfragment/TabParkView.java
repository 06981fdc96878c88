/*
 * Shows the parking spaces of one selected park as a grid of status cells, under a header with the
 * park name, the space count, a filter button and a grid-size toggle. Loading runs in two steps:
 * fetchParkList fills ParkDataManager and picks the saved park, and when it completes
 * fetchParkSpaces fills ParkSpaceManager, updates the park's counters and copies the manager's
 * target array into the fragment's list. mCurrentPark, isParkChanged, mRequest and spanCount are
 * shared by these network callbacks, the lifecycle methods and the click handlers. Choosing
 * another park goes through a separate activity whose result replaces mCurrentPark, while closing
 * the filter drawer rebuilds the list from ParkSpaceManager without a network call.
 */
package com.ralrevik.patrol.tabfragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.AppBase;
import com.ralrevik.ContainerActivity;
import com.ralrevik.R;
import com.ralrevik.base.BaseDataFragment;
import com.ralrevik.patrol.datamanager.ParkDataManager;
import com.ralrevik.patrol.datamanager.ParkSpaceManager;
import com.ralrevik.patrol.datamodel.CarObject;
import com.ralrevik.patrol.datamodel.ParkingObject;
import com.ralrevik.patrol.datamodel.ParkingSpaceObject;
import com.ralrevik.patrol.fragments.FilterMenuFragment;
import com.ralrevik.patrol.fragments.ParkListFragment;
import com.ralrevik.patrol.fragments.ParkSpaceDetail;
import com.ralrevik.patrol.fragments.RealTimeOrderFragment;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2ANRequest;
import com.rx2androidnetworking.Rx2AndroidNetworking;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The list, adapter and refresh layout belong to BaseDataFragment and are reached here through
 * dataList(), notifyDatasetChanged(), getRecyclerView() and getSwipeRefreshLayout().
 */
public class TabParkView extends BaseDataFragment {

    /**
     * Request code that toParkList passes to startActivityForResult and that onActivityResult
     * checks before reading the chosen park.
     */
    final static public int PARK_CHANGE_REQUEST = 0;
    /**
     * The two column counts the grid toggles between. The toggle only ever sets spanCount to one
     * of them, and the persisted value read in getLayoutManager falls back to MAX_GRID_COL.
     */
    public static int MAX_GRID_COL = 4;
    public static int MIN_GRID_COL = 2;

    /**
     * Park whose spaces are shown. It is null until fetchParkList finds the saved park id or the
     * park list activity returns a choice, and refreshUI and the space-response handler expect it
     * to be set.
     */
    ParkingObject mCurrentPark;

    //UI
    FragmentContainerView mFragmentContainer;
    TextView parkAddrLabel;
    TextView numberLabel;
    Button btn_menu;
    Button addrSwicher;
    ImageButton gridSwitcher;
    DrawerLayout mLeftDrawer;
    FilterMenuFragment mFilterMenuFragment;

    private static int TOP_BACKGROUND[] = {R.drawable.round_rect_green_shape, R.drawable.round_rect_red_shape, R.drawable.round_rect_yellow_shape};
    private static int STATE_LABEL_COLORS[] = {android.R.color.transparent, R.color.color_red, R.color.color_yellow, R.color.color_brown, R.color.color_yellow, R.color.color_red, R.color.color_black};
    private static int CAR_TINT[] = {R.color.color_green, R.color.color_red, R.color.color_brown, R.color.color_yellow};

    /**
     * Set when a new park comes back from the park list. While it is set, onRefreshData starts no
     * fetch of its own, so the fetch started in onResume is not doubled. The fetch's completion or
     * error clears it, and onStop clears it too.
     */
    boolean isParkChanged;
    /**
     * Holds the most recently built request; each fetch overwrites it. toParkList cancels it if it
     * is still running before opening the park list.
     */
    private Rx2ANRequest mRequest;
    /**
     * The latest fetch's subscription, disposed when the fragment detaches.
     */
    private Disposable mDisposable;
    /**
     * Current column count. setupViewHolder divides every cell size by it, so it has to match the
     * layout manager that is in use.
     */
    int spanCount = MAX_GRID_COL;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        // A known park is reloaded on every resume, which includes coming back from the park list
        // or a space detail screen. With no park and an empty list, a refresh is started instead,
        // so the indicator shows while the park list loads.
        if (null != mCurrentPark) {
            fetchParkSpaces(mCurrentPark.getID());
        } else if (dataList().isEmpty()) {
            getSwipeRefreshLayout().autoRefresh();
        }
    }

    @Override
    public void onLoadMoreData() {

    }

    @Override
    public void onRefreshData() {
        // With no park yet, the park list is loaded first, and that load chains the space fetch
        // itself. With a park set, the fetch is skipped while isParkChanged is true, because
        // onResume already fetches the new park.
        if (null != mCurrentPark) {
            if (!isParkChanged) {
                fetchParkSpaces(mCurrentPark.getID());
            }
        } else {
            fetchParkList();
        }
    }

    /**
     * Needs mCurrentPark and the header views from setupViews to be set. It also ends the refresh
     * indicator as a success.
     */
    private void refreshUI() {
        parkAddrLabel.setText(mCurrentPark.getName());
        numberLabel.setText(String.valueOf(dataList().size()));
        btn_menu.setText(mFilterMenuFragment.getSelectedName());
        gridSwitcher.setImageResource(spanCount == MIN_GRID_COL ? R.mipmap.icon_four_grid : R.mipmap.icon_two_grid);
        notifyDatasetChanged();
        getSwipeRefreshLayout().finishRefresh(true);
    }

    /**
     * Loads all parks with the account token, clears ParkDataManager, and marks the park whose id
     * matches the one saved under K_PARK_ID as the selected park.
     */
    private void fetchParkList() {
        String token = AppBase.getInstance().getAccount().getToken();
        mRequest = Rx2AndroidNetworking.get(Constants.BASE_URL_PATROL() + Constants.GET_PARK_LIST)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .build();

        // The request runs on the io scheduler and every callback below runs on the main thread,
        // so the callbacks can touch views directly.
        mRequest.getJSONObjectObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<JSONObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {

                        Tools.print("xy", Constants.GET_PARK_LIST + jsonObject.toString());
                        String code = jsonObject.optString(Constants.REQ_CODE);
                        if (code.equals(Constants.RESPONSE_OK)) {
                            JSONArray array = jsonObject.optJSONArray(Constants.REQ_DATA);

                            ParkDataManager.getInstance().clearArray();
                            String selectId = AppBase.getInstance().getAppDatabase().getString(Constants.K_PARK_ID, "");

                            if (null != array && array.length() > 0) {

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject json = array.optJSONObject(i);
                                    ParkingObject park = new ParkingObject(json);
                                    ParkDataManager.getInstance().add(park);

                                    //选中路段
                                    if (park.getID().equals(selectId)) {
                                        ParkDataManager.getInstance().setSelectPark(park);
                                    }
                                }

                                // mCurrentPark is only reassigned when the response holds at least
                                // one park. With a missing or empty array it keeps its earlier
                                // value.
                                mCurrentPark = ParkDataManager.getInstance().getSelectPark();
                                // 没有保存的路段时请巡检员选一个
                                if (null == mCurrentPark) {
                                    toParkList();
                                }
                            }
                        } else if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            AppBase.getInstance().backToLogin(getActivity());
                        } else {
                            String msg = jsonObject.optString(Constants.REQ_MSG);

                            if (msg.contains("Token验证失败")) {
                                AppBase.getInstance().backToLogin(getActivity());
                            } else {
                                Tools.showInfoDialog(getActivity(), msg);
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Tools.print("xy", "onError " + e.getMessage());
                        // A failed park-list request ends the refresh as a failure and leaves
                        // mCurrentPark unchanged, so no space fetch follows.
                        getSwipeRefreshLayout().finishRefresh(false);
                    }

                    @Override
                    public void onComplete() {
                        // The refresh indicator stays up when a park is known, because
                        // fetchParkSpaces finishes it. Without a park it ends here, with the park
                        // list already opened from onNext.
                        if (null != mCurrentPark) {
                            fetchParkSpaces(mCurrentPark.getID());
                        } else {
                            getSwipeRefreshLayout().finishRefresh(true);
                        }
                    }
                });
    }

    /**
     * Fetches the spaces of parkId, rebuilds ParkSpaceManager, and counts spaces in arrears and
     * cars whose plate reads "无牌". Only if parkId is still the current park does it update the
     * shown list and the park's counters.
     */
    private void fetchParkSpaces(final String parkId) {
        String token = AppBase.getInstance().getAccount().getToken();

        // Only page 1 with a page size of 200 is requested; onLoadMoreData is empty, so no further
        // page is ever asked for.
        mRequest = Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.GET_PARK_SPACE_LIST)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .addBodyParameter("parkingId", parkId)
                .addBodyParameter(Constants.PARAM_PAGE, "1").
                        addBodyParameter(Constants.PARAM_PAGE_SIZE, "200")
                .build();

        mRequest.getJSONObjectObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<JSONObject>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable = d;
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        Tools.print("xy", Constants.GET_PARK_SPACE_LIST + jsonObject.toString());
                        String code = jsonObject.optString(Constants.REQ_CODE);

                        if (code.equals(Constants.RESPONSE_OK)) {
                            JSONObject data = jsonObject.optJSONObject(Constants.REQ_DATA);
                            // The manager is cleared even when the response's park is no longer
                            // current, so the filter drawer always works on the latest response.
                            ParkSpaceManager.getInstance().clearArray();

                            JSONArray jsonArray = data.optJSONArray("space");

                            int arrearsNum = 0;
                            int noLicenseNum = 0;

                            if (null != jsonArray && jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.optJSONObject(i);
                                    ParkingSpaceObject spaceObject = new ParkingSpaceObject();
                                    spaceObject.getFromJSON(object);
                                    ParkSpaceManager.getInstance().add(spaceObject);

                                    if (spaceObject.isArrears()) {
                                        arrearsNum++;
                                    }

                                    if (null != spaceObject.getCar()) {
                                        if (spaceObject.getCar().getPlateNumber().equals("无牌")) {
                                            noLicenseNum++;
                                        }
                                    }
                                }
                            }

                            // Guards against a slow response for a park the user has since
                            // switched away from. Such a response fills ParkSpaceManager but
                            // leaves the list and header untouched.
                            if (parkId.equals(mCurrentPark.getID())) {
                                dataList().clear();
                                dataList().addAll(ParkSpaceManager.getInstance().getTargetArray());

                                String total = data.optString("total");
                                String use = data.optString("use");

                                if (null != total && total.length() > 0) {
                                    // total and use are parsed with Integer.valueOf, so a
                                    // non-numeric value throws NumberFormatException. If total is
                                    // empty, the park's earlier total is kept.
                                    mCurrentPark.setParkingPlacesTotal(Integer.valueOf(total));
                                }

                                if (null != use && use.length() > 0) {
                                    int number = Integer.valueOf(use);
                                    // Free places are the total minus the used places. For
                                    // example, total "120" and use "45" give 75 left. The total
                                    // used here is the one just set from the response when
                                    // present.
                                    mCurrentPark.setParkingPlacesLeft(mCurrentPark.getParkingPlacesTotal() - number);
                                }

                                mCurrentPark.setArrearsNum(arrearsNum);
                                mCurrentPark.setNoPlateNum(noLicenseNum);

                                refreshUI();
                            }
                        } else {
                            if (code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                                AppBase.getInstance().backToLogin(getActivity());
                            } else if (code.equals("5023")) {
                                ParkDataManager.getInstance().clearArray();
                                toParkList();
                            } else {
                                String msg = jsonObject.optString(Constants.REQ_MSG);
                                if (msg.contains("Token验证失败")) {
                                    AppBase.getInstance().backToLogin(getActivity());
                                } else {
                                    Tools.showInfoDialog(getActivity(), msg);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Both endings clear isParkChanged and end the refresh, so a
                        // pull-to-refresh after a park switch fetches again.
                        isParkChanged = false;
                        getSwipeRefreshLayout().finishRefresh(false);
                    }

                    @Override
                    public void onComplete() {
                        isParkChanged = false;
                        getSwipeRefreshLayout().finishRefresh(true);
                    }
                });
    }

    @Override
    public void handleCustomMessage(Message msg) {

    }

    @Override
    public void setupViewHolder(BaseViewHolder helper, MultiItemEntity item) {
        FrameLayout frameLayout = helper.getView(R.id.park_space_item_layout);
        // Cells are a third taller than they are wide. For a 1080 px screen, 4 columns give 1080/4
        // = 270, then 270*4/3 = 360 px; 2 columns give 540 and then 720 px.
        int height = AppBase.getInstance().iScreenWidth / spanCount;
        height = height * 4 / 3;
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));

        // This local numberLabel shadows the header field of the same name; it is the cell's
        // space-number label.
        TextView numberLabel = helper.getView(R.id.park_space_number_label);
        numberLabel.setTextSize(spanCount == MIN_GRID_COL ? 22 : 14);
        TextView statusLabel = helper.getView(R.id.park_space_status_label);
        statusLabel.setTextSize(spanCount == MIN_GRID_COL ? 16 : 12);
        TextView plateNumberLabel = helper.getView(R.id.park_space_plate_label);
        plateNumberLabel.setTextSize(spanCount == MIN_GRID_COL ? 20 : 13);

        // The product is cast to int before the integer division. At density 3, the car image is
        // (int)480 / 4 = 120 px with 4 columns and 240 px with 2 columns.
        int width = (int) (160f * AppBase.getInstance().fDensity) / spanCount;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, width);
        params.gravity = Gravity.CENTER;
        helper.getView(R.id.park_space_car_image).setLayoutParams(params);


        // At density 3 with 4 columns, the camera mark is 240/4 = 60 px square, with a top margin
        // of 180/4 = 45 px and a right margin of 120/4 = 30 px from the cell's top-end corner.
        int imageWidth = (int) (80f * AppBase.getInstance().fDensity) / spanCount;
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(imageWidth, imageWidth);
        params1.topMargin = (int) (60 * AppBase.getInstance().fDensity) / spanCount;
        params1.rightMargin = (int) (40 * AppBase.getInstance().fDensity) / spanCount;
        params1.gravity = Gravity.TOP | Gravity.END;
        helper.getView(R.id.park_space_camera_mark).setLayoutParams(params1);

        ParkingSpaceObject spaceObject = (ParkingSpaceObject) item;
        // Holders are recycled, so every state set further down is reset first. Without this, an
        // earlier item's label text and background, VIP drawable, camera mark or offline icon
        // would show on this space.
        helper.setText(R.id.park_space_number_label, spaceObject.getTruckSpaceName());
        helper.getView(R.id.park_space_status_label).setBackground(null);
        helper.setText(R.id.park_space_status_label, "");
        plateNumberLabel.setCompoundDrawables(null, null, null, null);
        helper.getView(R.id.park_space_camera_mark).setVisibility(View.GONE);
        helper.getView(R.id.park_space_status_label).setVisibility(View.VISIBLE);
        helper.getView(R.id.park_space_car_image).setVisibility(View.INVISIBLE);
        helper.setImageResource(R.id.park_space_car_image, R.drawable.ic_car_24);

        // An online space starts with a green number badge. A non-empty alarm status then sets the
        // status text, its color and the badge background from topAndStatusLabelColor.
        if (spaceObject.isOnline()) {
            helper.setBackgroundRes(R.id.park_space_number_label, R.drawable.round_rect_green_shape);

            if (null != spaceObject.getAlarmStatus() && spaceObject.getAlarmStatus().length() > 0) {
                // result[0] is the status text color and result[1] is the number badge drawable.
                int[] result = topAndStatusLabelColor(spaceObject.getAlarmStatus());
                helper.setTextColor(R.id.park_space_status_label, getResources().getColor(result[0]));
                helper.setText(R.id.park_space_status_label, spaceObject.getAlarmStatus());
                helper.setBackgroundRes(R.id.park_space_number_label, result[1]);
            }

            CarObject carObject = spaceObject.getCar();

            if (null != carObject) {
                helper.getView(R.id.park_space_car_image).setVisibility(View.VISIBLE);
                helper.setText(R.id.park_space_plate_label, carObject.getPlateNumber());
                ((ImageView) helper.getView(R.id.park_space_car_image)).setColorFilter(getResources().getColor(R.color.color_green));

                // A non-zero car mark overrides the alarm text with "欠费" in red and tints the car
                // red. Otherwise a score below 100 replaces the status with the score on the score
                // background.
                if (carObject.getMark() != 0) {
                    helper.getView(R.id.park_space_status_label).setVisibility(View.VISIBLE);
                    helper.setTextColor(R.id.park_space_status_label, getResources().getColor(R.color.color_red));
                    helper.setText(R.id.park_space_status_label, "欠费");
                    ((ImageView) helper.getView(R.id.park_space_car_image)).setColorFilter(getResources().getColor(R.color.color_red));
                } else {
                    if (spaceObject.getScore() < 100) {
                        helper.getView(R.id.park_space_status_label).setVisibility(View.VISIBLE);
                        helper.getView(R.id.park_space_status_label).setBackgroundResource(R.drawable.score_bg);
                        helper.setTextColor(R.id.park_space_status_label, getResources().getColor(R.color.color_black));
                        helper.setText(R.id.park_space_status_label, spaceObject.getScore() + "");
                    }
                }


                // For a space that was not auto-created and whose alarm status contains "正常", the
                // status becomes "人工" in yellow. This runs after the score step, so it also
                // replaces a score shown there.
                if (!spaceObject.isAutoCreated()) {
                    if (spaceObject.getAlarmStatus().contains("正常")) {
                        helper.setTextColor(R.id.park_space_status_label, getResources().getColor(R.color.color_yellow));
                        helper.setText(R.id.park_space_status_label, "人工");
                    }
                }

                // The plate background encodes the car type. "无牌" gets brown and has the time
                // interval appended. Bound cars get green, and monthly members also get a VIP
                // icon. Unbound cars get blue.
                if (carObject.getPlateNumber().equals("无牌")) {
                    helper.setBackgroundRes(R.id.park_space_plate_label, R.drawable.plate_brown_bg);
                    helper.setText(R.id.park_space_plate_label, carObject.getPlateNumber() + " " + spaceObject.getTimeInterval());
                } else {

                    if (carObject.isBind()) {
                        helper.setBackgroundRes(R.id.park_space_plate_label, R.drawable.plate_green_bg);

                        if (carObject.isMonthlyMember()) {
                            Drawable drawable = getResources().getDrawable(R.drawable.vip);
                            // The icon size is an integer division in dp before conversion: 64/4 =
                            // 16 dp with 4 columns and 64/2 = 32 dp with 2 columns.
                            int distance = Tools.dpToPx(getContext(), 64 / spanCount);
                            drawable.setBounds(0, 0, distance, distance);
                            ((TextView) helper.getView(R.id.park_space_plate_label)).setCompoundDrawables(drawable, null, null, null);
                        }
                    } else {
                        helper.setBackgroundRes(R.id.park_space_plate_label, R.drawable.plate_blue_bg);
                    }
                }

                if (spaceObject.needForensics()) {
                    helper.getView(R.id.park_space_camera_mark).setVisibility(View.VISIBLE);
                }

            } else {
                helper.getView(R.id.park_space_car_image).setVisibility(View.INVISIBLE);
                helper.setBackgroundRes(R.id.park_space_plate_label, R.drawable.plate_gray_bg);
                helper.setText(R.id.park_space_plate_label, "空闲");
            }

        } else {
            // An offline space always shows a yellow badge and a red "离线" status. Only a manually
            // created space with a car replaces that status, with "人工" in yellow and a yellow car
            // tint.
            helper.setBackgroundRes(R.id.park_space_number_label, R.drawable.round_rect_yellow_shape);
            helper.setTextColor(R.id.park_space_status_label, getResources().getColor(R.color.color_red));
            helper.setText(R.id.park_space_status_label, "离线");

            CarObject carObject = spaceObject.getCar();

            if (null != carObject) {
                helper.getView(R.id.park_space_car_image).setVisibility(View.VISIBLE);
                helper.setText(R.id.park_space_plate_label, carObject.getPlateNumber());

                ((ImageView) helper.getView(R.id.park_space_car_image)).setColorFilter(getResources().getColor(R.color.color_green));

                if (!spaceObject.isAutoCreated()) {
                    helper.setTextColor(R.id.park_space_status_label, getResources().getColor(R.color.color_yellow));

                    helper.setText(R.id.park_space_status_label, "人工");

                    ((ImageView) helper.getView(R.id.park_space_car_image)).setColorFilter(getResources().getColor(R.color.color_yellow));
                }

                if (spaceObject.needForensics()) {
                    helper.getView(R.id.park_space_camera_mark).setVisibility(View.VISIBLE);
                }
            } else {
                // An empty offline space swaps the car image for the offline icon in red. This is
                // why the reset above restores ic_car_24 for every cell.
                helper.getView(R.id.park_space_car_image).setVisibility(View.VISIBLE);
                helper.setImageResource(R.id.park_space_car_image, R.mipmap.offlinestate);
                ((ImageView) helper.getView(R.id.park_space_car_image)).setColorFilter(getResources().getColor(R.color.color_red));
                helper.setBackgroundRes(R.id.park_space_plate_label, R.drawable.plate_gray_bg);
                helper.setText(R.id.park_space_plate_label, "空闲");
            }
        }

    }

    /**
     * Maps an alarm status string to {text color, badge drawable}. The checks run in order and the
     * first substring match wins, so "探头故障" maps to red, and a string containing both "正常" and
     * "欠费" maps to green. Unmatched strings also map to green.
     */
    private int[] topAndStatusLabelColor(String statusStr) {
        int result[] = new int[2];

        if (statusStr.contains("正常")) {
            result[0] = R.color.color_green;
            result[1] = R.drawable.round_rect_green_shape;
        } else if (statusStr.contains("欠费") || statusStr.contains("故障") || statusStr.contains("低电量") || statusStr.contains("异常") ||
                statusStr.contains("探头")) {
            result[0] = R.color.color_red;
            result[1] = R.drawable.round_rect_red_shape;
        } else if (statusStr.contains("遮挡")) {
            result[0] = R.color.color_brown;
            result[1] = R.drawable.round_rect_brown_shape;
        } else if (statusStr.contains("离线") || statusStr.contains("人工") || statusStr.contains("掉线")) {
            result[0] = R.color.color_yellow;
            result[1] = R.drawable.round_rect_yellow_shape;
        } else {
            result[0] = R.color.color_green;
            result[1] = R.drawable.round_rect_green_shape;
        }
        return result;
    }

    @Override
    public void bindCellViewLayout(BaseTemplateAdapter adapter) {
        // Every item uses view type 0, so all rows inflate the same space cell layout.
        adapter.adapterAddItemType(0, R.layout.park_space_item_view);
    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager() {
        // Restores the persisted column count into spanCount before building the manager, so cell
        // sizing in setupViewHolder matches the grid.
        spanCount = AppBase.getInstance().getAppDatabase().getInt(Constants.K_GRID_SPAN_COUNT, MAX_GRID_COL);
        return new GridLayoutManager(getActivity(), spanCount);
    }

    /**
     * Unlike the no-argument version, this overload leaves spanCount untouched; the grid toggle
     * sets the field before calling it.
     */
    public RecyclerView.LayoutManager getLayoutManager(int spanCount) {
        return new GridLayoutManager(getActivity(), spanCount);
    }

    @Override
    public View getViewLayout(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.tab_park_layout, null);
    }

    @Override
    public void setupViews(View contentView) {

        // Opens the space detail fragment inside ContainerActivity. The space's name, id, arrears
        // flag, score and taken flag travel in the bundle under "FragmentBundle".
        setOnItemClick(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                ParkingSpaceObject spaceObject = (ParkingSpaceObject) adapter.getItem(position);

                Intent intent = new Intent(getActivity(), ContainerActivity.class);

                final Bundle bundle = new Bundle();
                bundle.putString("keyTitle", spaceObject.getTruckSpaceName());
                bundle.putString(Constants.K_PARK_SPACE_NUMBER, spaceObject.getTruckSpaceName());
                bundle.putString(Constants.K_PARK_SPACE_ID, spaceObject.getID());
                bundle.putBoolean(Constants.K_IS_ARREARS, spaceObject.isArrears());
                // The covered flag is always passed as false from this screen.
                bundle.putBoolean(Constants.K_IS_COVERED, false);
                bundle.putInt(Constants.K_SCORE, spaceObject.getScore());
                bundle.putBoolean(RealTimeOrderFragment.K_IS_TAKEN, spaceObject.isTaken());
                intent.putExtra("FragmentBundle", bundle);
                intent.putExtra("FragmentClass", ParkSpaceDetail.class.getName());
                TabParkView.this.startActivity(intent);
            }
        });

        parkAddrLabel = contentView.findViewById(R.id.tv_park_addr);
        addrSwicher = contentView.findViewById(R.id.park_addr_switch);
        addrSwicher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toParkList();
            }
        });
        numberLabel = contentView.findViewById(R.id.park_space_number_tv);
        gridSwitcher = contentView.findViewById(R.id.park_grid_switch);
        gridSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 2 and 4 columns. A new layout manager applies the count, and
                // notifyDatasetChanged rebinds every cell so the sizes computed from spanCount
                // follow.
                spanCount = spanCount == MIN_GRID_COL ? MAX_GRID_COL : MIN_GRID_COL;
                getRecyclerView().setLayoutManager(getLayoutManager(spanCount));
                gridSwitcher.setImageResource(spanCount == MIN_GRID_COL ? R.mipmap.icon_four_grid : R.mipmap.icon_two_grid);
                notifyDatasetChanged();

                // Persisted so the next getLayoutManager call starts with the same column count.
                AppBase.getInstance().getAppDatabase().edit().putInt(Constants.K_GRID_SPAN_COUNT, spanCount).apply();
            }
        });

        // The icon shows the other layout, the one a tap switches to: the four-grid icon while 2
        // columns are shown.
        gridSwitcher.setImageResource(spanCount == MIN_GRID_COL ? R.mipmap.icon_four_grid : R.mipmap.icon_two_grid);

        btn_menu = contentView.findViewById(R.id.park_space_filter_btn);
        btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the filter is ignored during a refresh, while ParkSpaceManager may be
                // mid-rebuild.
                if (getSwipeRefreshLayout().isRefreshing()) {
                    return;
                }
                // mLeftDrawer is read when the click happens, after setupViews has assigned it
                // further down.
                mLeftDrawer.openDrawer(Gravity.LEFT);
            }
        });

        mLeftDrawer = contentView.findViewById(R.id.drawerlayout);
        mLeftDrawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                mFilterMenuFragment.refreshData();

                // The drawer stays locked closed against swipes and is locked open once opened, so
                // it can only be closed through the filter menu, which is given the drawer below.
                mLeftDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // Closing the drawer applies the chosen filter by rebuilding the list from the
                // manager's target array.
                updateDataByType();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        mLeftDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mFilterMenuFragment = FilterMenuFragment.newInstance(null);
        mFilterMenuFragment.setDrawerLayout(mLeftDrawer);
        // The filter menu is added through the activity's fragment manager, into the container
        // inside this fragment's layout.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.filter_menu_container, mFilterMenuFragment).commit();
    }

    /**
     * No network call is made: the list is refilled from ParkSpaceManager, and the count and
     * filter label are updated to match.
     */
    private void updateDataByType() {
        dataList().clear();
        dataList().addAll(ParkSpaceManager.getInstance().getTargetArray());
        notifyDatasetChanged();

        numberLabel.setText(String.valueOf(dataList().size()));
        btn_menu.setText(mFilterMenuFragment.getSelectedName());
    }

    private void toParkList() {
        // A running request is cancelled first, so its result does not land while the park list is
        // open.
        if (null != mRequest && mRequest.isRunning()) {
            mRequest.cancel(true);
            mRequest.finish();
        }

        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("keyTitle", "切换停车路段");
        intent.putExtra("FragmentBundle", bundle);
        intent.putExtra("FragmentClass", ParkListFragment.class.getName());
        startActivityForResult(intent, PARK_CHANGE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the park list that carries a "SelectPark" parcel changes
        // the park.
        if (PARK_CHANGE_REQUEST == requestCode && Activity.RESULT_OK == resultCode && null != data) {
            ParkingObject object = data.getParcelableExtra("SelectPark");
            if (null != object) {
                mCurrentPark = object;
                // isParkChanged is set before autoRefresh, so onRefreshData skips its fetch and
                // leaves it to onResume.
                isParkChanged = true;

                // A refresh still in progress is finished first, so autoRefresh can start a new
                // one.
                if (getSwipeRefreshLayout().isRefreshing()) {
                    getSwipeRefreshLayout().finishRefresh();
                }

                getSwipeRefreshLayout().autoRefresh();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Clearing the flag here keeps a later pull-to-refresh from being skipped if the fetch
        // that would have cleared it never finished.
        isParkChanged = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mDisposable != null) mDisposable.dispose();
    }
}
