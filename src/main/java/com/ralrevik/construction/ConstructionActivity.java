package com.ralrevik.construction;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrevik.AppBase;
import com.ralrevik.base.AccountType;

/**
 * 施工客户端
 */
public class ConstructionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 记住最后使用的客户端，超级账号下次登录时进入
        AppBase.getInstance().getAppDatabase().edit().putInt("work_mode_key", AccountType.CONSTRUCTION.ordinal()).apply();
    }
}
