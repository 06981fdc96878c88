/*
 * Builds the merchant "my" tab: a static list of setting rows shown in the RecyclerView that
 * BaseDataFragment provides, above a header icon and the account nickname. onCreate reads the
 * account and fills dataList through onRefreshData, bindCellViewLayout maps item types to cell
 * layouts, setupViewHolder fills each setting cell, and setupViews routes every tap to the action
 * stored on the tapped item. Super managers get two extra rows that switch to the patrol or
 * construction activity and finish this one. Logout asks for confirmation, posts a logout request
 * with the account token, then clears local state and returns to the login screen whether the
 * request succeeds or fails.
 */
package com.ralrevik.merchant.tabfragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.ralrevik.merchant.datamanager.ParkingDataManager;
import com.ralrevik.merchant.fragments.ProfileFragment;
import com.ralrevik.patrol.PatrolActivity;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.yarolegovich.lovelydialog.LovelyStandardDialog;

import org.json.JSONObject;

public class TabMyView extends BaseDataFragment{
    /**
     * Read once in onCreate and may be null, which is why onResume and logoutReq check it before
     * use.
     */
    BaseAccount accountRef;
    ImageView mMyIcon;
    TextView label_NickName;
    @Override
    public void handleCustomMessage(Message msg) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountRef = AppBase.getInstance().getAccount();
        onRefreshData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the rows each time the tab comes back into view, for example after returning
        // from the profile page; label_NickName is only assigned in setupViews, so that must have
        // run before this line.
        notifyDatasetChanged();
        if (accountRef != null) label_NickName.setText(accountRef.getNickName());
    }

    @Override
    public void onRefreshData() {
        // item type 1 is a group separator, 0 a clickable setting cell
        RecyclerItemObject groupObj = new RecyclerItemObject("", 1);
        // The same groupObj instance is added again at each separator, so every separator row
        // refers to one object; a normal account gets five rows (separator, profile, version,
        // separator, logout) and a super manager eight.
        dataList().add(groupObj);

        // Tapping opens ProfileFragment inside ContainerActivity, passing the row title under
        // "keyTitle".
        RecyclerItemObject profile = new RecyclerItemObject(getString(R.string.profile), 0);
        profile.imgID = R.drawable.ic_baseline_profile_24;
        profile.tintColorRes = R.color.color_gray;
        profile.setClickAction(new RecyclerItemObject.OnItemClick() {
            @Override
            public void onClick(RecyclerItemObject object) {
                Bundle bd = new Bundle();
                bd.putString("keyTitle", profile.title);
                toNextPage(bd, ProfileFragment.class);
            }
        });
        dataList().add(profile);

        // The version row uses type 2 and carries VERSION_NAME as its value; it has no click
        // action, so the tap handler does nothing for it.
        RecyclerItemObject versionObj = new RecyclerItemObject(getString(R.string.version_name), 2);
        versionObj.imgID = R.drawable.ic_info_outline_black_24dp;
        versionObj.tintColorRes = R.color.color_gray;
        versionObj.value = BuildConfig.VERSION_NAME;
        dataList().add(versionObj);

        /////////////patrol client////////////////////
        if (AppBase.getInstance().getAccount().isSuperManager()) {
            dataList().add(groupObj);

            RecyclerItemObject patrolClient = new RecyclerItemObject(getString(R.string.patrol_client), 0);
            patrolClient.imgID = R.drawable.ic_face_24dp;
            patrolClient.tintColorRes = R.color.color_gray;
            patrolClient.setClickAction(new RecyclerItemObject.OnItemClick() {
                @Override
                public void onClick(RecyclerItemObject object) {
                    Intent it = new Intent(getActivity(), PatrolActivity.class);
                    // CLEAR_TOP plus finish() ensures this screen does not remain behind the
                    // patrol client.
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(it);
                    getActivity().finish();
                }
            });
            dataList().add(patrolClient);

            RecyclerItemObject shiGongClient = new RecyclerItemObject(getString(R.string.shigong_client), 0);
            shiGongClient.imgID = R.drawable.ic_build_circle_24;
            shiGongClient.tintColorRes = R.color.color_gray;
            shiGongClient.setClickAction(new RecyclerItemObject.OnItemClick() {
                @Override
                public void onClick(RecyclerItemObject object) {
                    Intent it = new Intent(getActivity(), ConstructionActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getActivity().startActivity(it);
                    getActivity().finish();
                }
            });
            dataList().add(shiGongClient);
        }

        dataList().add(groupObj);
        RecyclerItemObject logout = new RecyclerItemObject(getString(R.string.logout), 0);
        logout.imgID = R.drawable.ic_exit_to_app_24;
        logout.tintColorRes = R.color.color_gray;
        logout.setClickAction(new RecyclerItemObject.OnItemClick() {
            @Override
            public void onClick(RecyclerItemObject object) {
                // Only the positive button triggers logoutReq; the negative button has no
                // listener.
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
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
        dataList().add(logout);
    }

    /**
     * The fragment class travels by name next to its arguments bundle, so ContainerActivity can
     * host any page.
     */
    private void toNextPage(Bundle bundle, Class fragmentClass) {
        Intent intent = new Intent(getActivity(), ContainerActivity.class);
        intent.putExtra("FragmentBundle", bundle);
        intent.putExtra("FragmentClass", fragmentClass.getName());
        startActivity(intent);
    }

    /**
     * Runs in this order: start the login screen with CLEAR_TOP, finish the host activity, then
     * blank the stored token and release ParkingDataManager's data. Reached from both network
     * callbacks and from the null-account path in logoutReq.
     */
    protected void logoutAction() {
        Intent it = new Intent(getActivity(), LoginActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(it);
        getActivity().finish();
        AppBase.getInstance().getAccount().setToken("");
        ParkingDataManager.getInstance().release();
    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    @Override
    public View getViewLayout(LayoutInflater inflater) {
        return inflater.inflate(R.layout.merchant_tab_my_layout, null);
    }

    @Override
    public void setupViews(View view) {
        getRecyclerView().addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        mMyIcon = view.findViewById(R.id.my_header_icon);
        // The header drawable is looked up by name at runtime from BuildConfig.ICON_RES_ID, so
        // each build flavour can show its own icon.
        int id = getResources().getIdentifier(BuildConfig.ICON_RES_ID, "drawable", BuildConfig.APPLICATION_ID);
        mMyIcon.setImageResource(id);
        label_NickName = view.findViewById(R.id.my_account_label);
        // Pull-to-refresh is switched off because the rows are built once and never reloaded.
        getSwipeRefreshLayout().setEnabled(false);

        // Rows without an action, such as separators and the version row, are ignored because
        // mAction is null for them.
        setOnItemClick(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                RecyclerItemObject rst = (RecyclerItemObject) adapter.getItem(position);
                if (rst.mAction != null) rst.mAction.onClick(rst);
            }
        });
    }

    @Override
    public void setupViewHolder(BaseViewHolder baseViewHolder, MultiItemEntity multiItemEntity) {
        // Only type 0 cells are filled here; separator cells need no data.
        int type = multiItemEntity.getItemType();
        if (type == 0) {
            RecyclerItemObject recyclerItem = (RecyclerItemObject) multiItemEntity;
            baseViewHolder.setText(R.id.setting_title_label, recyclerItem.title);
            baseViewHolder.setText(R.id.setting_value_label, recyclerItem.value);
            baseViewHolder.setImageResource(R.id.setting_img, recyclerItem.imgID);
            ImageView icon = baseViewHolder.getView(R.id.setting_img);
            // getColor turns the colour resource id into an ARGB value used to tint the icon.
            icon.setColorFilter(getResources().getColor(recyclerItem.tintColorRes));
            // The arrow is visible only when iType is 0 and kept INVISIBLE otherwise, so the cell
            // keeps its width.
            baseViewHolder.getView(R.id.setting_arrow_indicator).setVisibility(recyclerItem.iType == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void bindCellViewLayout(BaseTemplateAdapter templateAdapter) {
        // These registrations decide which layout each item type inflates; setupViewHolder relies
        // on type 0 using setting_cell_layout for its view ids.
        templateAdapter.adapterAddItemType(1, R.layout.item_group_item);
        templateAdapter.adapterAddItemType(0, R.layout.setting_cell_layout);
    }

    @Override
    public void onLoadMoreData() {

    }

    /**
     * Without an account there is no token to send, so the network call is skipped and only the
     * local logout runs.
     */
    private void logoutReq() {
        if (accountRef == null) {
            logoutAction();
            return;
        }
        // The token goes in the header named by PARAM_AUTHOR_KEY so the server can identify the
        // session to end.
        Rx2AndroidNetworking.post(Constants.BASE_URL_MERCHANT() + Constants.MERCHANT_LOGOUT)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, accountRef.getToken())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String codeStr = response.optString(Constants.REQ_CODE);
                        // The local logout happens whatever code the server returns; a non-200
                        // reply only adds a message toast (a dialog would go with this screen).
                        logoutAction();
                        if (!codeStr.equals(Constants.RESPONSE_OK)) {
                            String msg = response.optString(Constants.REQ_MSG);
                            Tools.showShortToast(getActivity(), msg);
                        }
                    }
                    @Override
                    public void onError(ANError anError) {
                        // A network failure still logs out locally; the toast shows the numeric
                        // code, formatted as "Error Code = " followed by the integer.
                        logoutAction();
                        Tools.showShortToast(getActivity(), String.format("Error Code = %d",anError.getErrorCode()));
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
