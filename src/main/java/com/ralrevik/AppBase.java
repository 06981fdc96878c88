/*
 * Holds process-wide state. onCreate stores the instance for the static getInstance accessor,
 * opens the private SharedPreferences file that BaseAccount uses for its persisted fields, and
 * records the screen width and density. getInstance returns null until onCreate has run.
 * backToLogin is the shared exit that screens call when the server answers with the login-expired
 * code.
 */
package com.ralrevik;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.ralrevik.base.BaseAccount;
import com.ralrevik.patrol.stuff.ClockIn;
import com.ralrevik.utils.Tools;

/**
 * 全局应用对象：保存当前账号、本地数据库（SharedPreferences）和屏幕参数
 */
public class AppBase extends Application {

    private static AppBase mInstance;

    private SharedPreferences mAppDatabase;
    private BaseAccount mAccount;
    private ClockIn mClockIn;

    public int iScreenWidth;
    public float fDensity;

    public static AppBase getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        mAppDatabase = getSharedPreferences("app_database", Context.MODE_PRIVATE);
        mAccount = new BaseAccount(mAppDatabase);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        iScreenWidth = metrics.widthPixels;
        fDensity = metrics.density;
    }

    public SharedPreferences getAppDatabase() {
        return mAppDatabase;
    }

    public BaseAccount getAccount() {
        return mAccount;
    }

    public ClockIn getClockIn() {
        // Created on the first request and then reused for the life of the process.
        if (mClockIn == null) {
            mClockIn = new ClockIn();
        }
        return mClockIn;
    }

    /**
     * 登录失效（服务器返回 600）：清除令牌，回到登录界面
     */
    public void backToLogin(Activity activity) {
        if (activity == null) {
            return;
        }
        // Overwrites the persisted token, so later calls to getToken no longer return the expired
        // one.
        mAccount.setToken("");
        Tools.showShortToast(activity, "登录已过期，请重新登录");

        Intent intent = new Intent(activity, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so the login screen becomes
        // the only one and back cannot return to screens of the expired session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
