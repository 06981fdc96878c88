/*
 * Patrol client screen. onCreate records this client as the last work mode, loads the vehicle
 * types used when issuing tickets, starts the push-message service if the build enables it, and
 * sets up the park and My tabs. Both tab fragments stay added and are switched by showing one and
 * hiding the other, so each keeps its state. Each onResume refreshes dispatch records when
 * dispatch is on, then rebuilds the My tab's rows from them.
 */
package com.ralrevik.patrol;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralrevik.AppBase;
import com.ralrevik.BuildConfig;
import com.ralrevik.R;
import com.ralrevik.base.AccountType;
import com.ralrevik.patrol.datamanager.DispatchRecordManager;
import com.ralrevik.patrol.datamanager.ExtraConfiguration;
import com.ralrevik.patrol.tabfragment.TabMyView;
import com.ralrevik.patrol.tabfragment.TabParkView;
import com.ralrevik.utils.Constants;
import com.ralrevik.utils.RabbitMQService;

/**
 * 巡检客户端：车位、我的 两个页签
 */
public class PatrolActivity extends AppCompatActivity {

    private Fragment mParkTab;
    private Fragment mMyTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patrol_layout);
        setTitle(R.string.patrol_client);

        // 记住最后使用的客户端，超级账号下次登录时进入
        AppBase.getInstance().getAppDatabase().edit().putInt(Constants.WORK_MODE_KEY, AccountType.PATROL.ordinal()).apply();
        // 开单时的车辆类型
        ExtraConfiguration.getInstance().initialTypeArray();
        // 接收服务器推送的消息
        if (BuildConfig.MQ_ENABLE) {
            startService(new Intent(this, RabbitMQService.class));
        }

        FragmentManager manager = getSupportFragmentManager();
        // The tags let the fragments restored after recreation be found again, instead of adding a
        // second pair.
        mParkTab = manager.findFragmentByTag("park");
        mMyTab = manager.findFragmentByTag("my");
        if (mParkTab == null) {
            mParkTab = new TabParkView();
            mMyTab = new TabMyView();
            // Both tabs are created and added together with My hidden, so the show/hide switching
            // below has two added fragments to work with.
            manager.beginTransaction()
                    .add(R.id.patrol_tab_container, mParkTab, "park")
                    .add(R.id.patrol_tab_container, mMyTab, "my")
                    .hide(mMyTab)
                    .commitNow();
        }

        RadioGroup tabs = findViewById(R.id.patrol_tabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the park tab shows the My tab.
                boolean showPark = checkedId == R.id.patrol_tab_park;
                getSupportFragmentManager().beginTransaction()
                        .show(showPark ? mParkTab : mMyTab)
                        .hide(showPark ? mMyTab : mParkTab)
                        .commit();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 派遣记录的红点：取到后重建“我的”页各行
        if (AppBase.getInstance().getAccount().IsDispatchON()) {
            DispatchRecordManager.getInstance().fetchRecords(new Runnable() {
                @Override
                public void run() {
                    // Rows are rebuilt only while the tab is attached to this activity.
                    if (mMyTab.isAdded()) {
                        ((TabMyView) mMyTab).updateDataset();
                    }
                }
            });
        }
    }
}
