/*
 * Template for activities. Subclasses build their views and load data once after creation, and
 * they refresh their display every time they return to the foreground. The class also keeps at
 * most one non-cancelable progress dialog at a time.
 */
package com.ralrevik.base;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.yarolegovich.lovelydialog.LovelyProgressDialog;

/**
 * 界面基类：每个界面建立一次视图与数据，每次回到前台时刷新界面
 */
public abstract class BaseActivity extends AppCompatActivity {

    private LovelyProgressDialog mProgressDialog;

    public abstract void setupViews();

    public abstract void initialDatas();

    public abstract void onUpdateUI();

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 子类在 onCreate 中已自行建立视图时（如需先做隐私设置的地图界面）不再重复
        ViewGroup content = findViewById(android.R.id.content);
        if (content.getChildCount() == 0) {
            // Views are built before data is loaded so initialDatas can fill them. onPostCreate
            // runs before the first onResume, so the first onUpdateUI sees both steps done.
            setupViews();
            initialDatas();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        onUpdateUI();
    }

    public void showProgressDialog(String title, String message) {
        // Closes any dialog still showing, so a second call does not leave the earlier one open
        // with no reference to it.
        dismissProgressDialog();
        mProgressDialog = new LovelyProgressDialog(this);
        mProgressDialog.setTitle(title).setCancelable(false);
        if (message != null) {
            mProgressDialog.setMessage(message);
        }
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
}
