/*
 * Construction client screen. onCreate records this client as the last work mode and shows the
 * park-space search fragment. The menu's add item fetches the account's road sections from the
 * server. The user picks one section in a choice dialog, and that section's id is passed to
 * AddParkSpaceActivity. An expired login goes back to the login screen; other failures show the
 * server message or the network error code.
 */
package com.ralrevik.construction;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.base.AccountType;
import com.ralrevik.construction.fragments.AddParkSpaceActivity;
import com.ralrevik.construction.fragments.CSearchFragment;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.yarolegovich.lovelydialog.LovelyChoiceDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 施工客户端：泊位搜索；菜单中选路段后新增泊位
 */
public class ConstructionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.container_fragment_layout);
        setContentView(container);
        setTitle(R.string.shigong_client);

        // 记住最后使用的客户端，超级账号下次登录时进入
        AppBase.getInstance().getAppDatabase().edit().putInt(Constants.WORK_MODE_KEY, AccountType.CONSTRUCTION.ordinal()).apply();

        // On recreation the restored fragment is already in the container, so the search fragment
        // is added only when the container is empty.
        if (getSupportFragmentManager().findFragmentById(R.id.container_fragment_layout) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container_fragment_layout, CSearchFragment.newInstance(new Bundle())).commitNow();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.construction_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.construction_add_park_space) {
            chooseParkToAdd();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // 取账号的路段，选一个后进入新增泊位
    private void chooseParkToAdd() {
        // The request sends the stored token in the authorization header. An expired token comes
        // back through the response code and is handled in onResponse.
        Rx2AndroidNetworking.post(Constants.BASE_URL_CONSTRUCTION() + Constants.INSTALL_GET_PARK_LIST)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, AppBase.getInstance().getAccount().getToken())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String resp_code = response.optString(Constants.REQ_CODE);
                        if (resp_code.equals(Constants.RESPONSE_OK)) {
                            // On success the data object and its list are expected to be present.
                            // names and ids are filled in parallel, so index i in one array
                            // matches index i in the other.
                            JSONArray list = response.optJSONObject(Constants.REQ_DATA).optJSONArray(Constants.REQ_LIST);
                            String[] names = new String[list.length()];
                            String[] ids = new String[list.length()];
                            for (int i = 0; i < list.length(); i++) {
                                names[i] = list.optJSONObject(i).optString("name");
                                ids[i] = list.optJSONObject(i).optString("id");
                            }
                            new LovelyChoiceDialog(ConstructionActivity.this)
                                    .setTopColorRes(R.color.colorPrimary)
                                    .setTitle("选择路段")
                                    .setItems(names, new LovelyChoiceDialog.OnItemSelectedListener<String>() {
                                        @Override
                                        public void onItemSelected(int position, String item) {
                                            Intent it = new Intent(ConstructionActivity.this, AddParkSpaceActivity.class);
                                            it.putExtra(Constants.K_PARK_ID, ids[position]);
                                            startActivity(it);
                                        }
                                    }).show();
                        } else if (resp_code.equals(Constants.RESPONSE_LOGIN_EXPIRE)) {
                            // Clears the token and restarts at the login screen in a fresh task.
                            AppBase.getInstance().backToLogin(ConstructionActivity.this);
                        } else {
                            Tools.showInfoDialog(ConstructionActivity.this, response.optString(Constants.REQ_MSG));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Network or parse failures arrive here instead of onResponse, and only
                        // the numeric error code is shown.
                        Tools.showInfoDialog(ConstructionActivity.this, String.format("Error Code = %d", anError.getErrorCode()));
                    }
                });
    }
}
