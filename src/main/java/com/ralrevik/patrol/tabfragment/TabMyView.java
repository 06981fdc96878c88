/*
 * Builds the account tab of the patrol app: a settings-style list of RecyclerItemObject rows, a
 * clock-in/clock-out button and a logout flow. onRefreshData rebuilds the whole row list from the
 * account's flags and stored preferences, and it runs again on resume, on un-hide and after a
 * printer choice. Row clicks pass through one adapter listener to each row's own mAction, and most
 * actions open ContainerActivity with a fragment class name. Clock-in and clock-out post to the
 * same endpoint with different signType values, and only a successful reply flips the button, the
 * account's clock-in flag and location reporting. Logout stops the message service, calls the
 * server, then clears the session and releases the shared data managers.
 */
package com.ralrevik.patrol.tabfragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.location.AMapLocation;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.AppBase;
import com.ralrevik.BuildConfig;
import com.ralrevik.ContainerActivity;
import com.ralrevik.LoginActivity;
import com.ralrevik.R;
import com.ralrevik.base.BaseAccount;
import com.ralrevik.base.BaseDataFragment;
import com.ralrevik.base.RecyclerItemObject;
import com.ralrevik.construction.ConstructionActivity;
import com.ralrevik.merchant.MerchantActivity;
import com.ralrevik.patrol.datamanager.ArrearsDataManager;
import com.ralrevik.patrol.datamanager.DeviceWarningManager;
import com.ralrevik.patrol.datamanager.DispatchRecordManager;
import com.ralrevik.patrol.datamanager.OrderDataManager;
import com.ralrevik.patrol.datamanager.OrderWarningManager;
import com.ralrevik.patrol.datamanager.ParkDataManager;
import com.ralrevik.patrol.fragments.AddUserFragment;
import com.ralrevik.patrol.fragments.DispatchRecordFragment;
import com.ralrevik.patrol.fragments.MyReportFragment;
import com.ralrevik.patrol.fragments.MyStatisticsFragment;
import com.ralrevik.patrol.fragments.TeamMembersFragment;
import com.ralrevik.patrol.fragments.UrgePayFragment;
import com.ralrevik.patrol.stuff.ClockInUtils;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.RabbitMQService;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TabMyView extends BaseDataFragment {
    /**
     * Read once in onCreate and shared by the list builder, the clock button handlers and logout.
     * onResume, onRefreshData and logoutReq check it for null, while setupViews and the clock
     * requests use it directly.
     */
    BaseAccount accountRef;
    Button mClockIn;
    ImageView mMyIcon;
    TextView label_NickName;
    TextView label_WorkID;

    /**
     * Display names from R.array.printer_type. The stored printer index picks one of them for the
     * printer row, and the index chosen in the dialog is a position in this same array.
     */
    String[] printerDevices;
    /**
     * Bound to the host activity here and used only to request ClockInUtils.NEED_PERMISSIONS
     * before a clock-in.
     */
    RxPermissions mPermission;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before any list rebuild or button setup, because both read accountRef and
        // printerDevices.
        accountRef = AppBase.getInstance().getAccount();
        printerDevices = getContext().getResources().getStringArray(R.array.printer_type);
        mPermission = new RxPermissions(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the rows on every resume so that flags and badge counts are current.
        // label_NickName and label_WorkID are assigned in setupViews, so that method must have run
        // before this point.
        onRefreshData();
        notifyDatasetChanged();

        if(accountRef != null) {
            label_NickName.setText(String.format("巡查员：%s", accountRef.getNickName()));
            label_WorkID.setText(String.format("ID：%s", accountRef.getID()));
        }
    }

    @Override
    public void onLoadMoreData() {

    }

    @Override
    public void onRefreshData() {
        // Clearing first makes each rebuild start from empty; without it every resume would append
        // a second copy of all rows.
        dataList().clear();

        // group separator, reused for every gap in the list
        RecyclerItemObject groupObj = new RecyclerItemObject("", 1);
        // The same groupObj instance goes into the list two or three times: here, before the
        // logout row, and also before the client-switch rows for super managers.
        dataList().add(groupObj);

        // 我的上报
        RecyclerItemObject report = new RecyclerItemObject(getString(R.string.my_report), 0);
        report.imgID = R.drawable.ic_backup_24;
        report.tintColorRes = R.color.my_upload_color;
        report.setClickAction(new RecyclerItemObject.OnItemClick() {
            @Override
            public void onClick(RecyclerItemObject item) {
                Bundle reqData = new Bundle();
                reqData.putString("keyTitle", "我的上报");
                toNextPage(reqData, MyReportFragment.class);
            }
        });
        dataList().add(report);

        // 我的统计
        RecyclerItemObject statistics = new RecyclerItemObject(getString(R.string.my_statistics), 0);
        statistics.imgID = R.drawable.ic_statistics_24;
        statistics.tintColorRes = R.color.my_statistics_color;
        statistics.setClickAction(new RecyclerItemObject.OnItemClick() {
            @Override
            public void onClick(RecyclerItemObject item) {
                Bundle reqData = new Bundle();
                reqData.putString("keyTitle", "我的统计");
                toNextPage(reqData, MyStatisticsFragment.class);
            }
        });
        dataList().add(statistics);

        // 派遣记录
        if (accountRef != null && accountRef.IsDispatchON()) {
            RecyclerItemObject dispatchRecord = new RecyclerItemObject(getString(R.string.dispatch_record), 0);
            dispatchRecord.imgID = R.drawable.ic_assignment_24;
            dispatchRecord.tintColorRes = R.color.dispatch_record_color;
            // The badge count is read when the list is built, so it only changes on the next
            // rebuild. setupViewHolder shows the badge only when this count is above zero.
            dispatchRecord.iBadgeNumber = DispatchRecordManager.getInstance().getUnhandleCount();
            dispatchRecord.setClickAction(new RecyclerItemObject.OnItemClick() {
                @Override
                public void onClick(RecyclerItemObject item) {
                    Bundle reqData = new Bundle();
                    reqData.putString("keyTitle", "派遣记录");
                    toNextPage(reqData, DispatchRecordFragment.class);
                }
            });
            dataList().add(dispatchRecord);
        }

        // 添加管理员权限-团队成员
        if (accountRef != null && accountRef.IsAdmin()) {
            RecyclerItemObject teamMembers = new RecyclerItemObject(getString(R.string.team_members), 0);
            teamMembers.imgID = R.drawable.ic_baseline_group_24;
            teamMembers.tintColorRes = R.color.color_green;
            teamMembers.setClickAction(new RecyclerItemObject.OnItemClick() {
                @Override
                public void onClick(RecyclerItemObject item) {
                    Bundle reqData = new Bundle();
                    reqData.putString("keyTitle", getString(R.string.team_members));
                    toNextPage(reqData, TeamMembersFragment.class);
                }
            });
            dataList().add(teamMembers);
        }
        // 添加人员缴费确认
        RecyclerItemObject addUser = new RecyclerItemObject(getString(R.string.add_user), 0);
        addUser.imgID = R.drawable.ic_person_add_24;
        addUser.tintColorRes = R.color.add_user_color;
        addUser.setClickAction(new RecyclerItemObject.OnItemClick() {
            @Override
            public void onClick(RecyclerItemObject item) {
                Bundle reqData = new Bundle();
                reqData.putString("keyTitle", "加会员及缴费确认");
                toNextPage(reqData, AddUserFragment.class);
            }
        });
        dataList().add(addUser);

        RecyclerItemObject urgePay = new RecyclerItemObject(getString(R.string.urge_pay), 0);
        urgePay.imgID = R.drawable.ic_euro_24;
        urgePay.tintColorRes = R.color.color_green;
        urgePay.setClickAction(new RecyclerItemObject.OnItemClick() {
            @Override
            public void onClick(RecyclerItemObject item) {
                Bundle reqData = new Bundle();
                reqData.putString("keyTitle", getString(R.string.urge_pay));
                toNextPage(reqData, UrgePayFragment.class);
            }
        });
        dataList().add(urgePay);

        // The stored index is used directly as a position in printerDevices, so a saved value
        // outside the array's range would fail at the next line. A first run uses
        // Constants.DEFAULT_PRINTER.
        int printerIndex = AppBase.getInstance().getAppDatabase().getInt(Constants.K_PRINTER_CHOOSE, Constants.DEFAULT_PRINTER);
        // 选择打印机
        RecyclerItemObject printerChoice = new RecyclerItemObject(getString(R.string.printer_choose), 2);
        printerChoice.imgID = R.drawable.ic_print_24;
        printerChoice.value = printerDevices[printerIndex];
        printerChoice.tintColorRes = R.color.printer_choice_color;
        printerChoice.setClickAction(new RecyclerItemObject.OnItemClick() {
            @Override
            public void onClick(RecyclerItemObject item) {
                new LovelyChoiceDialog(getContext())
                        .setTopColorRes(R.color.colorAccent)
                        .setIcon(R.drawable.ic_print_24)
                        .setIconTintColor(Color.WHITE)
                        .setTitle("打印机类型")
                        .setItems(printerDevices, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                            @Override
                            public void onItemSelected(int index, String item) {
                                // Saves the chosen position and then rebuilds the list, so the
                                // printer row shows the new name at once. For example, picking the
                                // second entry stores 1, and printerDevices[1] becomes the row's
                                // value.
                                AppBase.getInstance().getAppDatabase().edit().putInt(Constants.K_PRINTER_CHOOSE, index).apply();

                                onRefreshData();
                                notifyDatasetChanged();
                            }
                        }).create().show();
            }
        });
        dataList().add(printerChoice);

        // 显示版本号
        RecyclerItemObject versionObj = new RecyclerItemObject(getString(R.string.version_name), 2);
        versionObj.imgID = R.drawable.ic_info_outline_black_24dp;
        versionObj.tintColorRes = R.color.version_color;
        versionObj.value = BuildConfig.VERSION_NAME;
        dataList().add(versionObj);

        // This check reads the account from AppBase directly rather than through accountRef. The
        // client-switch rows below appear only for super managers.
        if(AppBase.getInstance().getAccount().isSuperManager()) {
            // 添加一个间隔
            dataList().add(groupObj);
            // 商户客户商户登录
            RecyclerItemObject merchantClient = new RecyclerItemObject(getString(R.string.merchant_client), 0);
            merchantClient.imgID = R.drawable.ic_face_24dp;
            merchantClient.tintColorRes = R.color.colorAccent;
            merchantClient.setClickAction(new RecyclerItemObject.OnItemClick() {
                @Override
                public void onClick(RecyclerItemObject item) {
                    Intent intent = new Intent(getActivity(), MerchantActivity.class);
                    // CLEAR_TOP together with finish() replaces the patrol screens with the
                    // merchant client instead of stacking it on top of them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            });
            dataList().add(merchantClient);

            // 施工方登录
            RecyclerItemObject shiGongClient = new RecyclerItemObject(getString(R.string.shigong_client), 0);
            shiGongClient.imgID = R.drawable.ic_build_circle_24;
            shiGongClient.tintColorRes = R.color.colorPrimary;
            shiGongClient.setClickAction(new RecyclerItemObject.OnItemClick() {
                @Override
                public void onClick(RecyclerItemObject item) {
                    Intent intent = new Intent(getActivity(), ConstructionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            });
            dataList().add(shiGongClient);
        }

        // This separator always sits directly above the logout row, whatever optional rows were
        // added before it.
        dataList().add(groupObj);
        // 退出
        RecyclerItemObject logout = new RecyclerItemObject(getString(R.string.logout), 0);
        logout.imgID = R.drawable.ic_exit_to_app_24;
        logout.tintColorRes = R.color.logout_color;
        logout.setClickAction(new RecyclerItemObject.OnItemClick() {
            @Override
            public void onClick(RecyclerItemObject item) {
                // Only the positive button starts logoutReq; the negative button has no listener
                // and just closes the dialog.
                new LovelyStandardDialog(getActivity())
                        .setTitle("确定要退出账号么")
                        .setTopColorRes(R.color.colorPrimary)
                        .setIcon(R.drawable.ic_info_outline_black_24dp)
                        .setIconTintColor(Color.WHITE)
                        .setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                logoutReq();
                            }
                        }).setNegativeButton("取消", null).show();
            }
        });
        dataList().add(logout);
    }

    @Override
    public void handleCustomMessage(Message msg) {
    }

    /**
     * Public entry that rebuilds and redraws the rows, the same pair of steps used on resume.
     */
    public void updateDataset() {
        onRefreshData();
        notifyDatasetChanged();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment becomes visible again, for example after a tab switch, the rows are
        // rebuilt so badges and flags are not stale.
        if(!hidden) {
            updateDataset();
        }
    }

    /**
     * ContainerActivity gets the bundle under "FragmentBundle" and the fragment's class name as a
     * string under "FragmentClass". Each list row that calls this puts a "keyTitle" string in the
     * bundle.
     */
    protected void toNextPage(Bundle reqData, Class fragmentClass) {
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        // use bundle to pass objects
        intent.putExtra("FragmentBundle", reqData);
        intent.putExtra("FragmentClass", fragmentClass.getName());
        startActivity(intent);
    }

    /**
     * Opens the login screen and finishes this activity, then clears the token to an empty string
     * and resets the clock-in flag. finish() does not stop the current method, so the cleanup
     * after it still runs in this same call.
     */
    protected void logoutAction() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(intent);
        getActivity().finish();

        AppBase.getInstance().getAccount().setToken("");
        AppBase.getInstance().getAccount().setClockIn(false);
        // 清除保存的关联项目
        ArrearsDataManager.getInstance().release();
        ParkDataManager.getInstance().release();
        OrderDataManager.getInstance().release();
        OrderWarningManager.getInstance().release();
        DeviceWarningManager.getInstance().release();

        // 清理定位与停止服务
        AppBase.getInstance().getClockIn().destroy();
    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public View getViewLayout(LayoutInflater inflater) {
        // Inflating with a null parent means the root layout parameters from the XML are not
        // applied against a container here.
        return inflater.inflate(R.layout.tab_my_layout, null);
    }

    @Override
    public void setupViews(View rootView) {
        // Adds a vertical divider between rows, on top of the explicit separator rows that come
        // from groupObj.
        getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        mMyIcon = rootView.findViewById(R.id.my_header_icon);
        // Looks up the header icon by name from BuildConfig. getIdentifier returns 0 when no
        // drawable has that name.
        int resID = getResources().getIdentifier(BuildConfig.ICON_RES_ID, "drawable", BuildConfig.APPLICATION_ID);
        mMyIcon.setImageResource(resID);
        label_NickName = rootView.findViewById(R.id.my_account_label);
        label_WorkID = rootView.findViewById(R.id.my_work_id_label);

        // Pull-to-refresh is turned off because the rows are built locally and need no fetch.
        getSwipeRefreshLayout().setEnabled(false);

        // Single click dispatch for every row. Rows without an action, such as separators and the
        // version row, do nothing when tapped.
        setOnItemClick(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                RecyclerItemObject obj = (RecyclerItemObject) adapter.getItem(position);
                if(obj.mAction != null) {
                    obj.mAction.onClick(obj);
                }
            }
        });
        mClockIn = rootView.findViewById(R.id.my_clock_in);
        // The starting button state comes from the account flag: a red background with 签出 when
        // clocked in, the normal background with 签到 otherwise.
        mClockIn.setBackgroundResource(accountRef.IsClockIn() ? R.drawable.ripple_red_bg : R.drawable.ripple_bg);
        mClockIn.setText(accountRef.IsClockIn() ? "签出" : "签到");

        mClockIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A clocked-in user goes straight to ClockOut. Clock-in first needs location
                // services on, then the runtime permissions.
                if(accountRef.IsClockIn()) {
                    ClockOut();
                } else {
                    if(ClockInUtils.isLocServiceEnable(getActivity())) {
                        // RxPermissions emits true only when every requested permission is
                        // granted, so a single denial leads to the toast branch.
                        mPermission.request(ClockInUtils.NEED_PERMISSIONS).subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean result) throws Throwable {
                                if(result) {
                                    // prepare Location
                                    AppBase.getInstance().getClockIn().prepareLocation();
                                    ClockIn();
                                } else {
                                    Tools.showShortToast(getActivity(), "请先开启定位权限");
                                }
                            }
                        });
                    } else {
                        new LovelyStandardDialog(getActivity())
                                .setTitle("请在设置中·开启设备定位服务")
                                .setTopColorRes(R.color.colorPrimary)
                                .setIcon(R.drawable.ic_info_outline_black_24dp)
                                .setIconTintColor(Color.WHITE)
                                .setPositiveButton("去设置", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Tries the location settings screen first and falls back
                                        // to the general settings screen if that activity does not
                                        // exist. A second failure is only printed.
                                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        try {
                                            getActivity().startActivity(intent);
                                        }catch (ActivityNotFoundException e){
                                            intent.setAction(Settings.ACTION_SETTINGS);
                                            try {
                                                getActivity().startActivity(intent);
                                            }catch (Exception ee){
                                                ee.printStackTrace();
                                            }
                                        }
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                }
            }
        });
    }

    @Override
    public void setupViewHolder(BaseViewHolder helper, MultiItemEntity item) {
        // Only type 0 rows are bound here; separator rows of type 1 use their layout as inflated.
        switch (item.getItemType()) {
            case 0: {
                RecyclerItemObject obj = (RecyclerItemObject) item;
                helper.setText(R.id.setting_title_label, obj.title);
                helper.setText(R.id.setting_value_label, obj.value);
                helper.setImageResource(R.id.setting_img, obj.imgID);
                ImageView iv = helper.getView(R.id.setting_img);
                // tintColorRes holds a color resource id, so it is resolved to a color value
                // before it is used as the icon filter.
                iv.setColorFilter(getResources().getColor(obj.tintColorRes));

                // The arrow shows only for rows whose iType is 0. Other rows keep its space with
                // INVISIBLE, so titles stay aligned.
                helper.getView(R.id.setting_arrow_indicator).setVisibility(obj.iType == 0 ? View.VISIBLE : View.INVISIBLE);
                // 红点
                if (obj.iBadgeNumber > 0) {
                    helper.getView(R.id.setting_tip_badge).setVisibility(View.VISIBLE);
                    // The count is turned into a string so it is set as text, not read as a string
                    // resource id.
                    helper.setText(R.id.setting_tip_badge, obj.iBadgeNumber+"");
                } else {
                    helper.getView(R.id.setting_tip_badge).setVisibility(View.GONE);
                }
            }
            break;
        }
    }

    @Override
    public void bindCellViewLayout(BaseTemplateAdapter adapter) {
        // Registers the two layouts: type 1 for separator rows and type 0 for setting cells.
        adapter.adapterAddItemType(1, R.layout.item_group_item);
        adapter.adapterAddItemType(0, R.layout.setting_cell_layout);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sends a clock-out with signType "1". The coordinates fall back to 0 when no location is
     * known yet.
     */
    private void ClockOut() {
        AMapLocation loc = AppBase.getInstance().getClockIn().getLatestLocation();
        double longitude = loc == null ? 0 : loc.getLongitude();
        double latitude = loc == null ? 0 : loc.getLatitude();
        Map<String, String> dataParam = new HashMap<>();
        dataParam.put("longitude", String.valueOf(longitude));
        dataParam.put("latitude", String.valueOf(latitude));
        dataParam.put("signType", "1");

        // The session token goes in the auth header. The UI and account flag change only when the
        // server reports success.
        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.CLOCK_IN_OUT)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, accountRef.getToken())
                .addBodyParameter(dataParam).build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optString returns an empty string when the key is missing, so the equals
                        // check below cannot throw and simply takes the error branch.
                        String code = response.optString(Constants.REQ_CODE);
                        Tools.print("xy", Constants.CLOCK_IN_OUT + response.toString());
                        if(code.equals(Constants.RESPONSE_OK)) {
                            Tools.showShortToast(getActivity(), "签出成功");

                            mClockIn.setBackgroundResource(R.drawable.ripple_bg);
                            mClockIn.setText("签到");
                            // The local flag changes only after the server accepts the request, so
                            // a failed clock-out leaves the user clocked in.
                            accountRef.setClockIn(false);
                            // 停止定位
                            AppBase.getInstance().getClockIn().stopReportLocation();
                        } else {
                            String errorMsg = response.optString(Constants.REQ_MSG);
                            Tools.showShortToast(getActivity(), errorMsg);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        // On network or HTTP failure only the error code is shown, and the button
                        // and flag stay as they were.
                        Tools.print("xy", String.format("Error Code = %d", error.getErrorCode()));
                        Tools.showShortToast(getActivity(), String.format("Error Code = %d", error.getErrorCode()));
                    }
                });
    }

    /**
     * Same request as ClockOut but with signType "0". On success it turns the button red and
     * starts location reporting.
     */
    private void ClockIn() {
        AMapLocation loc = AppBase.getInstance().getClockIn().getLatestLocation();
        double longitude = loc == null ? 0.0 : loc.getLongitude();
        double latitude = loc == null ? 0.0 : loc.getLatitude();

        Map<String, String> dataParam = new HashMap<>();
        dataParam.put("longitude", String.valueOf(longitude));
        dataParam.put("latitude", String.valueOf(latitude));
        dataParam.put("signType", "0");

        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL() + Constants.CLOCK_IN_OUT)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, accountRef.getToken())
                .addBodyParameter(dataParam).build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", Constants.CLOCK_IN_OUT + response.toString());
                        String code = response.optString(Constants.REQ_CODE);
                        if(code.equals(Constants.RESPONSE_OK)) {
                            Tools.showShortToast(getActivity(), "签到成功");

                            mClockIn.setBackgroundResource(R.drawable.ripple_red_bg);
                            mClockIn.setText("签出");
                            accountRef.setClockIn(true);
                            // 开始上报定位
                            AppBase.getInstance().getClockIn().startReportLocation();
                        } else {
                            String errorMsg = response.optString(Constants.REQ_MSG);

                            // Unlike clock-out, a rejected clock-in shows the server message in a
                            // dialog instead of a toast.
                            Tools.showInfoDialog(getActivity(), errorMsg);
                        }
                    }

                    @Override
                    public void onError(ANError error) {
                        Tools.print("xy", String.format("Error Code = %d", error.getErrorCode()));
                        Tools.showShortToast(getActivity(), String.format("Error Code = %d", error.getErrorCode()));
                    }
                });
    }

    /**
     * Stops the RabbitMQ service before anything else, so it is stopped even when the server call
     * fails.
     */
    private void logoutReq() {
        // 先退出RabbitMQ消息服务
        getActivity().stopService(new Intent(getActivity(), RabbitMQService.class));

        // 可能没有登录账号，直接退出
        if(accountRef == null) {
            logoutAction();
            return;
        }
        Rx2AndroidNetworking.get(Constants.BASE_URL_PATROL() + Constants.PATROL_LOGOUT)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, accountRef.getToken())
                .build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String code = response.optString(Constants.REQ_CODE);
                // 服务器退出请求完成后，再退出页面
                logoutAction();
                // Any parsed reply, successful or not, logs the user out locally. A non-OK code
                // only logs the server message.
                if(!code.equals(Constants.RESPONSE_OK)) {
                    String errorMsg = response.optString(Constants.REQ_MSG);
                    Tools.print("xy", errorMsg);
                }
            }

            @Override
            public void onError(ANError error) {
                // On a request error logoutAction is not called, so the user stays on this screen,
                // while the message service has already been stopped.
                Tools.print("xy", String.format("Error Code = %d", error.getErrorCode()));
            }
        });
    }

}
