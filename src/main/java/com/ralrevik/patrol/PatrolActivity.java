package com.ralrevik.patrol;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrevik.AppBase;
import com.ralrevik.base.AccountType;

/**
 * 巡检客户端
 */
public class PatrolActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 记住最后使用的客户端，超级账号下次登录时进入
        AppBase.getInstance().getAppDatabase().edit().putInt("work_mode_key", AccountType.PATROL.ordinal()).apply();
    }
}
