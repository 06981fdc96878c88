/*
 * Merchant client screen. It records MERCHANT, ordinal 3, as the last work mode and shows the
 * merchant's My tab in the layout's container.
 */
package com.ralrevik.merchant;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrevik.AppBase;
import com.ralrevik.R;
import com.ralrevik.base.AccountType;
import com.ralrevik.merchant.tabfragment.TabMyView;
import com.ralrevik.utils.Constants;

/**
 * 商户客户端：我的 页面
 */
public class MerchantActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merchant_layout);
        setTitle(R.string.merchant_client);

        // 记住最后使用的客户端，超级账号下次登录时进入
        AppBase.getInstance().getAppDatabase().edit().putInt(Constants.WORK_MODE_KEY, AccountType.MERCHANT.ordinal()).apply();

        // After recreation the restored fragment is already there, so the tab is added only when
        // the container is empty.
        if (getSupportFragmentManager().findFragmentById(R.id.merchant_container) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.merchant_container, new TabMyView()).commitNow();
        }
    }
}
