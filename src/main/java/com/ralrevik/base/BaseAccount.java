/*
 * Holds the logged-in user. Profile fields are filled in memory from the server's current-user
 * JSON and are lost on restart. The token, login name and password are read from and written to
 * the SharedPreferences passed in, on every access. The clock-in flag changes only through
 * setClockIn; getFromJSON leaves it as it is.
 */
package com.ralrevik.base;

import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * 当前登录的账号。令牌、登录名和密码保存在本地数据库中，重启后仍在
 */
public class BaseAccount implements OnContentFromServer {
    public String ID = "";
    String nickName = "";
    AccountType accountType = AccountType.UNKNOWN;
    boolean isAdmin;
    boolean isDispatchON;
    boolean isClockIn;

    private SharedPreferences mDatabase;

    public BaseAccount(SharedPreferences database) {
        mDatabase = database;
    }

    /**
     * /oauth/CurrentUser 返回的 userInfo
     */
    @Override
    public void getFromJSON(JSONObject object) {
        ID = object.optString("id");
        nickName = object.optString("realName");
        int type = object.optInt("userType", 0);
        // The userType number is used as an ordinal. For example, 3 maps to MERCHANT and 4 maps to
        // CONSTRUCTION, while 0, negative values and anything past the last constant fall back to
        // UNKNOWN.
        accountType = type > 0 && type < AccountType.values().length ? AccountType.values()[type] : AccountType.UNKNOWN;
        isAdmin = object.optBoolean("isAdmin", false);
        isDispatchON = object.optBoolean("dispatch", false);
    }

    public String getID() {
        return ID;
    }

    public String getNickName() {
        return nickName;
    }

    public AccountType getAccountType() {
        return accountType;
    }

    public boolean isSuperManager() {
        return accountType == AccountType.SUPER;
    }

    public boolean IsAdmin() {
        return isAdmin;
    }

    public boolean IsDispatchON() {
        return isDispatchON;
    }

    public boolean IsClockIn() {
        return isClockIn;
    }

    public void setClockIn(boolean clockIn) {
        isClockIn = clockIn;
    }

    public String getToken() {
        return mDatabase.getString("token", "");
    }

    public void setToken(String token) {
        // apply writes to disk asynchronously, but getToken sees the new value at once because the
        // in-memory preferences are updated first.
        mDatabase.edit().putString("token", token).apply();
    }

    public String getLoginName() {
        return mDatabase.getString("login_name", "");
    }

    public void setLoginName(String loginName) {
        mDatabase.edit().putString("login_name", loginName).apply();
    }

    public String getPassword() {
        return mDatabase.getString("password", "");
    }

    public void setPassword(String password) {
        mDatabase.edit().putString("password", password).apply();
    }
}
