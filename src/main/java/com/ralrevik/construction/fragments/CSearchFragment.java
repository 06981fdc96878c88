/*
 * Searches parking spaces by space name or device IMEI and shows the matches in a four-column
 * grid. The radio group picks which field the typed text is sent as, and the search button passes
 * that text to beginSearch, which posts one request for up to 100 results. Results replace the
 * inherited data list and refresh the adapter, while non-success outcomes are passed as numbered
 * messages to the inherited handler. Tapping a cell opens the space detail fragment inside
 * ContainerActivity.
 */
package com.ralrevik.construction.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.ralrevik.AppBase;
import com.ralrevik.ContainerActivity;
import com.ralrevik.R;
import com.ralrevik.base.BaseDataFragment;
import com.ralrevik.construction.datamodel.CParkSpaceObject;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.yarolegovich.lovelydialog.LovelyProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// 按泊位号或设备ID搜索泊位
public class CSearchFragment extends BaseDataFragment {
    /**
     * Values for iSearchType; any value other than name search sends the text as an IMEI.
     */
    final static int SEARCH_BY_PARK_SPACE_NAME = 0;
    final static int SEARCH_BY_DEVICE_ID = 1;

    RadioGroup mRadioGroup;
    Button btn_search;
    EditText searchInput;

    int iSearchType = SEARCH_BY_PARK_SPACE_NAME;

    /**
     * Stores the caller's bundle as the fragment arguments.
     */
    public static CSearchFragment newInstance(Bundle arguments) {
        CSearchFragment fragment = new CSearchFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onResume() {
        super.onResume();

        // 设置空页面
        setDataEmptyView(new View(getContext()));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closes the soft keyboard when the fragment stops, so it does not remain over the next
        // screen.
        hideKeyboard();
    }

    @Override
    public void onRefreshData() {
        // Only ends the refresh animation; pull-to-refresh is disabled in setupViews and nothing
        // is reloaded.
        getSwipeRefreshLayout().finishRefresh();
    }

    @Override
    public void onLoadMoreData() {

    }

    @Override
    public void handleCustomMessage(Message msg) {

    }

    protected void beginSearch(int iSearchType, String strContent) {
        // Null or empty text shows a dialog and sends nothing; text made only of spaces still
        // passes.
        if (strContent == null || strContent.length() < 1) {
            Tools.showInfoDialog(getContext(), "搜索内容不能为空");
            return;
        }
        hideKeyboard();

        LovelyProgressDialog dlg = new LovelyProgressDialog(getContext());
        dlg.setTopColorRes(R.color.colorAccent)
                .setTitle("搜索中...")
                .setCancelable(true)
                .show();

        Map<String, String> params = new HashMap();
        // The text goes under exactly one key, chosen by the search type.
        if (iSearchType == SEARCH_BY_PARK_SPACE_NAME) {
            params.put("truckSpaceName", strContent);
        } else {
            params.put("imei", strContent);
        }
        String token = AppBase.getInstance().getAccount().getToken();
        // Fixed filters: deviceType "0", an empty parkId, and page 1 with a limit of 100, so at
        // most 100 matches appear and onLoadMoreData never fetches more.
        params.put("deviceType", "0");
        params.put("parkId", "");
        params.put("curr", "1");
        params.put("limit", "100");

        Rx2AndroidNetworking.post(Constants.BASE_URL_CONSTRUCTION() + Constants.INSTALL_GET_TRUCK_SPACE_LIST)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .addBodyParameter(params)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Tools.print("xy", "fetchParkSpaceList" + response.toString());
                        String resp_code = response.optString(Constants.REQ_CODE);
                        dlg.dismiss();
                        if (resp_code.equals(Constants.RESPONSE_OK)) {
                            JSONObject json_data = response.optJSONObject(Constants.REQ_DATA);
                            JSONArray json_array = json_data.optJSONArray(Constants.REQ_LIST);

                            // -----Handle Park Space List-----------------------------
                            dataList().clear();
                            if (json_array.length() > 0) {
                                for (int index = 0; index < json_array.length(); ++index) {
                                    JSONObject itemParking = json_array.optJSONObject(index);
                                    CParkSpaceObject parkSpaceObject = new CParkSpaceObject();
                                    // Each array entry is parsed into its own CParkSpaceObject
                                    // before being added.
                                    parkSpaceObject.getFromJSON(itemParking);

                                    dataList().add(parkSpaceObject);
                                }
                            } else {
                                // An empty result still leaves the grid cleared and also shows a
                                // short toast.
                                Tools.showShortToast(getContext(), "没有查询到结果");
                            }

                            notifyDatasetChanged();
                            // 数据更新完成
                            mHanlder.sendEmptyMessage(4);
                        } else if (resp_code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            // 返回登录页
                            mHanlder.sendEmptyMessage(2);
                        } else {
                            String msg = response.optString(Constants.REQ_MSG);
                            // 显示错误信息
                            Message msg_warning = mHanlder.obtainMessage(3);
                            // Code 3 carries the text to display in obj.
                            msg_warning.obj = msg;
                            mHanlder.sendMessage(msg_warning);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dlg.dismiss();
                        Message msg_error = mHanlder.obtainMessage(3);
                        // Network failures reuse code 3, with the numeric error code formatted as
                        // the text.
                        msg_error.obj = String.format("Error Code = %d", anError.getErrorCode());
                        mHanlder.sendMessage(msg_error);
                    }
                });

    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs the window token of the focused view, so nothing happens when no view has
        // focus.
        if (inputMethodManager != null) {
            View currentFocus = getActivity().getCurrentFocus();
            if (currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {


        return super.onOptionsItemSelected(item);
    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager() {

        // Four cells per row.
        return new GridLayoutManager(getActivity(), 4);
    }

    @Override
    public View getViewLayout(LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.construction_search_layout, null);
        searchInput = v.findViewById(R.id.construction_search_input);

        // -----Radio Group Handler------------------------------------
        mRadioGroup = v.findViewById(R.id.construction_parklist_search_radio_group);
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any checked id other than the space-name button selects device search, and the
                // input hint follows the choice.
                if (checkedId == R.id.construction_search_park_space_type) {
                    iSearchType = SEARCH_BY_PARK_SPACE_NAME;

                    searchInput.setHint("泊位号");
                } else {
                    iSearchType = SEARCH_BY_DEVICE_ID;

                    searchInput.setHint("设备ID");
                }
            }
        });
        btn_search = v.findViewById(R.id.construction_search_btn);
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String strContent = searchInput.getText().toString();
                beginSearch(iSearchType, strContent);
            }
        });
        return v;
    }

    @Override
    public void setupViews(View view) {
        getSwipeRefreshLayout().setEnabled(false);

        setOnItemClick(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The position indexes dataList, which the last search filled with
                // CParkSpaceObject entries.
                CParkSpaceObject parkSpaceObject = (CParkSpaceObject) dataList().get(position);

                Bundle bundle = new Bundle();
                bundle.putString("keyTitle", parkSpaceObject.getSpaceName());
                bundle.putString(Constants.K_PARK_SPACE_ID, parkSpaceObject.getId());
                // The detail screen gets an empty park ID; its title, space ID and device type
                // come from the tapped result.
                bundle.putString(Constants.K_PARK_ID, "");
                bundle.putInt(Constants.K_PARK_SPACE_TYPE, parkSpaceObject.getDeviceType());
                Intent i = new Intent(getActivity(), ContainerActivity.class);

                i.putExtra("FragmentBundle", bundle);
                // ContainerActivity receives the fragment class name and its bundle as extras.
                i.putExtra("FragmentClass", SpaceDetailFragment.class.getName());
                startActivity(i);
            }
        });
    }

    @Override
    public void setupViewHolder(BaseViewHolder helper, MultiItemEntity entity) {
        CParkSpaceObject parkSpaceObject = (CParkSpaceObject) entity;
        // The label's background color comes from the object itself, while its text is looked up
        // from the device type.
        helper.setBackgroundRes(R.id.c_park_space_status_label, parkSpaceObject.getStatusColorRes());
        helper.setText(R.id.c_park_space_name, parkSpaceObject.getSpaceName());
        helper.setText(R.id.c_park_space_status_label, CParkSpaceObject.getStatusStr(parkSpaceObject.getDeviceType()));
    }

    @Override
    public void bindCellViewLayout(BaseTemplateAdapter adapter) {
        // Registers the cell layout for item type 0, the only type registered by this fragment.
        adapter.adapterAddItemType(0, R.layout.cpark_space_item);
    }
}
