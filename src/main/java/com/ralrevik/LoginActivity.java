/*
 * Logs a worker in with account and password, then opens the screen that matches the account's
 * type. onSigninAction posts the credentials and, on success, stores the token, login name and
 * password in the shared account object from AppBase, then calls fetchProfile with the stored
 * token. fetchProfile loads the user scope, fills the account from its userInfo, and starts
 * PatrolActivity, MerchantActivity or ConstructionActivity before finishing this screen. One
 * progress dialog covers both requests and is dismissed on every way out of them. onUpdateUI
 * refills the fields from the saved account, and the options menu stores a server address typed by
 * the user in the app preferences.
 */
package com.ralrevik;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.google.android.material.textfield.TextInputLayout;
import com.ralrevik.base.AccountType;
import com.ralrevik.base.BaseActivity;
import com.ralrevik.construction.ConstructionActivity;
import com.ralrevik.merchant.MerchantActivity;
import com.ralrevik.patrol.PatrolActivity;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.MD5;
import com.ralrevik.utils.Tools;
import com.rx2androidnetworking.Rx2AndroidNetworking;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.yarolegovich.lovelydialog.LovelyTextInputDialog;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 巡逻登录界面
 */

public class LoginActivity extends BaseActivity {

    private ImageView mIconImg;
    private TextInputLayout mIDInputLayout;
    private TextInputLayout mPsdInputLayout;

    private EditText mIDEdit;
    private EditText mPasswordEdit;

    private Button mLoginButton;

    RxPermissions mPermission;

    /**
     * One watcher is shared by both fields, so a change in either one re-checks the pair.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // The button is enabled only while both the account and the password fields hold at least
        // one character.
        @Override
        public void afterTextChanged(Editable editable) {
            //如果没有输入，按钮不可用
            boolean bEnable = mPasswordEdit.getText().length() > 0 && mIDEdit.getText().length() > 0;
            mLoginButton.setEnabled(bEnable);
        }
    };

    @Override
    public void setupViews() {

        getSupportActionBar().setTitle("巡检登录");

        setContentView(R.layout.login_layout);
        mIconImg = findViewById(R.id.login_header_icon);

        Resources resources = getResources();
        // The icon is looked up by name at run time from BuildConfig.ICON_RES_ID in the "drawable"
        // type of the application package. The result is handed straight to setImageResource.
        int resId = resources.getIdentifier(BuildConfig.ICON_RES_ID, "drawable", BuildConfig.APPLICATION_ID);
        mIconImg.setImageResource(resId);

        mIDInputLayout = findViewById(R.id.login_phone_inputlayout);
        mIDEdit = findViewById(R.id.login_user_phone);
        mIDEdit.addTextChangedListener(mTextWatcher);

        mPsdInputLayout = findViewById(R.id.login_password_inputlayout);
        mPasswordEdit = findViewById(R.id.login_user_password);
        mPasswordEdit.addTextChangedListener(mTextWatcher);

        mLoginButton = findViewById(R.id.login_sign_in_button);
    }

    /**
     * Permissions are requested again on every resume. A refusal only shows a dialog and does not
     * block the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // This relies on initialDatas having already created mPermission; otherwise this line
        // fails with a null reference.
        mPermission.request(Constants.ALL_PERMISSIONS).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) throws Throwable {
                if (!granted){
                    String message = "请授权相关权限后使用。";
                    Tools.showInfoDialog(LoginActivity.this, message);
                }
            }
        });
    }

    @Override
    public void initialDatas() {
        mPermission = new RxPermissions(this);
    }

    /**
     * Builds a password-grant form from the two fields and posts it as body parameters. The
     * password is passed through MD5.md5 before it is sent, while the plain text is what gets
     * saved in the account on success.
     */
    public void onSigninAction(View view) {

        //在这里检查登录
        String workerAccount = mIDEdit.getText().toString();
        String password = mPasswordEdit.getText().toString();

        Map data = new HashMap<>();
        data.put("username", workerAccount);
        data.put("password", MD5.md5(password));
        data.put("client_id", "YOUR_CLIENT_ID");
        data.put("client_secret", "YOUR_CLIENT_SECRET");
        data.put("scope", "all");
        data.put("grant_type", "password");

        // The progress dialog is not dismissed here on success; fetchProfile dismisses it, so both
        // requests show as one wait.
        showProgressDialog(getResources().getString(R.string.login), null);

        Rx2AndroidNetworking.post(Constants.BASE_URL_PATROL()+Constants.PATROL_LOGIN)
                .addBodyParameter(data)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        // 只记录返回码，避免把令牌写进日志
                        Tools.print("xy","login: "+jsonObject.optString(Constants.REQ_CODE));

                        String code = jsonObject.optString(Constants.REQ_CODE);
                        // Only the exact code Constants.RESPONSE_OK counts as success. Any other
                        // code shows the server's message and ends the login.
                        if (code.equals(Constants.RESPONSE_OK)){

                            JSONObject json = jsonObject.optJSONObject(Constants.REQ_DATA);
                            String token = json.optString("token");

                            //保存用户名、密码
                            AppBase.getInstance().getAccount().setToken(token);
                            AppBase.getInstance().getAccount().setLoginName(workerAccount);
                            AppBase.getInstance().getAccount().setPassword(password);
                            // Each new login resets the clock-in flag to false.
                            AppBase.getInstance().getAccount().setClockIn(false);

                            // The token is read back from the account rather than from the local
                            // variable, so the profile request uses whatever the account holds
                            // after setToken. If that is empty, the dialog closes with no message.
                            String atoken = AppBase.getInstance().getAccount().getToken();
                            if (atoken.length()>0) {
                                //再进一步获取用户信息
                                fetchProfile(atoken);
                            }else{
                                dismissProgressDialog();
                            }

                        }else{
                            dismissProgressDialog();

                            String msg = jsonObject.optString(Constants.REQ_MSG);
                            Tools.showInfoDialog(LoginActivity.this, msg);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dismissProgressDialog();
                        if (!Tools.isNetworkConnected(LoginActivity.this)) {
                            Tools.showInfoDialog(LoginActivity.this, "请检查网络链接后重试");
                        }else{
                            // When the device has a network, the failure is shown with only the
                            // numeric error code, for example "Error Code = 401".
                            Tools.showInfoDialog(LoginActivity.this, String.format("Error Code = %d", anError.getErrorCode()));
                        }
                    }
                });
    }

    /**
     * Sends the token in the header named by Constants.PARAM_AUTHOR_KEY and turns the response
     * into a target screen. Every response or error path closes the progress dialog first.
     */
    private void fetchProfile(String token){
        Rx2AndroidNetworking.get(Constants.BASE_URL_PATROL()+Constants.GET_USER_SCOPE)
                .addHeaders(Constants.PARAM_AUTHOR_KEY, token)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        dismissProgressDialog();

                        Tools.print("xyDebug", Constants.GET_USER_SCOPE+jsonObject.toString());

                        String code = jsonObject.optString(Constants.REQ_CODE);
                        if (code.equals(Constants.RESPONSE_OK)){
                            JSONObject data = jsonObject.optJSONObject(Constants.REQ_DATA);
                            JSONObject userInfo = data.optJSONObject("userInfo");
                            // A missing userInfo object leaves the account's earlier fields
                            // untouched; routing still goes by whatever account type it already
                            // holds.
                            if (userInfo != null) {
                                AppBase.getInstance().getAccount().getFromJSON(userInfo);
                            }

                            //这里根据不同的身份进入不同的界面
                            AccountType accountType = AppBase.getInstance().getAccount().getAccountType();
                            Class targetCls=null;

                            // Each of PATROL, MERCHANT and CONSTRUCTION maps to one screen, and
                            // SUPER uses the saved work mode. Any other type leaves targetCls null
                            // and triggers the no-permission dialog below.
                            switch (accountType){
                                case PATROL:{
                                    //巡检
                                    targetCls = PatrolActivity.class;
                                    break;
                                }
                                case MERCHANT:{
                                    //商户
                                    targetCls = MerchantActivity.class;
                                    break;
                                }
                                case CONSTRUCTION:{
                                    //施工方
                                    targetCls = ConstructionActivity.class;
                                    break;
                                }
                                case SUPER:{
                                    //超级账号用最后的模式登录
                                    targetCls = getLastWorkMode();
                                    break;
                                }
                                default:{
                                    //其它账号不能作为巡逻员登录
                                }
                            }

                            if (targetCls == null) {
                                Tools.showInfoDialog(LoginActivity.this, "账户无任何权限");
                                return;
                            }

                            Intent intent = new Intent(LoginActivity.this, targetCls);
                            startActivity(intent);
                            // Finishing removes the login screen, so going back from the target
                            // screen does not return here.
                            finish();

                        }else{

                            String msg = jsonObject.optString(Constants.REQ_MSG);
                            Tools.showInfoDialog(LoginActivity.this, msg);
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dismissProgressDialog();
                        if (!Tools.isNetworkConnected(LoginActivity.this)) {
                            Tools.showInfoDialog(LoginActivity.this, "请检查网络链接后重试");
                        }else{
                            Tools.showInfoDialog(LoginActivity.this, "获取账户信息失败：" + anError.getErrorBody());
                        }
                    }

                    // Reads the int stored under Constants.WORK_MODE_KEY, using the PATROL ordinal
                    // when nothing is saved. A stored 3 gives MerchantActivity and 4 gives
                    // ConstructionActivity. Every other value, including that default, gives
                    // PatrolActivity.
                    private Class getLastWorkMode(){
                        int mode = AppBase.getInstance().getAppDatabase().getInt(Constants.WORK_MODE_KEY, AccountType.PATROL.ordinal());
                        switch (mode){
                            case 3:
                                return MerchantActivity.class;
                            case 4:
                                return ConstructionActivity.class;
                            default:
                                return PatrolActivity.class;
                        }
                    }
                });
    }

    /**
     * The saved password is filled in only when a saved login name exists. An empty name leaves
     * the password field as it was.
     */
    @Override
    public void onUpdateUI() {
        //读取保存的用户名和密码
        String user = AppBase.getInstance().getAccount().getLoginName();
        String password = AppBase.getInstance().getAccount().getPassword();
        mIDEdit.setText(user);
        if (user.length()>0) {
            mPasswordEdit.setText(password);
        }

        // This is checked here as well because the watcher only reacts to text changes, and the
        // fields may already be set up before this runs.
        boolean bEnable = (mIDEdit.getText().toString().length()>0) && (mPasswordEdit.getText().toString().length()>0);
        mLoginButton.setEnabled(bEnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.set_server){
            String old = Constants.BASE_URL_PATROL();
            String original = old.substring(0, old.lastIndexOf("/"));
            LovelyTextInputDialog dlg = new LovelyTextInputDialog(this);
            dlg.setTitle("输入新地址")
                    .setInitialInput(original)
                    .setConfirmButton("确认", new LovelyTextInputDialog.OnTextInputConfirmListener() {
                        @Override
                        public void onTextInputConfirmed(String s) {
                            // The confirmed text is written under Constants.TEST_SERVER_KEY with
                            // apply, which saves it asynchronously. An empty confirmation is
                            // stored as an empty string.
                            SharedPreferences.Editor editor = AppBase.getInstance().getAppDatabase().edit();
                            editor.putString(Constants.TEST_SERVER_KEY, s);
                            editor.apply();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }

        return super.onOptionsItemSelected(item);
    }



}
