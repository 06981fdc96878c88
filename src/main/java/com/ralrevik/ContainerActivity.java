/*
 * Generic host that shows one fragment chosen at runtime. The Intent names the fragment class and
 * supplies its argument Bundle, and that Bundle's keyTitle entry becomes the screen title.
 * BaseActivity calls setupViews and then initialDatas once. Back and up presses are first offered
 * to a BaseFragment, and the activity closes only if the fragment lets them through.
 */
package com.ralrevik;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.ralrevik.base.BaseActivity;
import com.ralrevik.base.BaseFragment;

/**
 * 承载一个页面的界面：Intent 中 "FragmentClass" 为页面类名，"FragmentBundle" 为页面参数（含标题 keyTitle）
 */
public class ContainerActivity extends BaseActivity {

    private FrameLayout mContainer;

    @Override
    public void setupViews() {
        mContainer = new FrameLayout(this);
        // The fixed id lets the fragment manager find and restore the fragment in this container
        // after the activity is recreated.
        mContainer.setId(R.id.container_fragment_layout);
        setContentView(mContainer);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void initialDatas() {
        Bundle bundle = getIntent().getBundleExtra("FragmentBundle");
        if (bundle != null) {
            setTitle(bundle.getString("keyTitle"));
        }

        // After recreation the manager has already restored the fragment, so creating another here
        // would stack a duplicate on top of it.
        if (getSupportFragmentManager().findFragmentById(R.id.container_fragment_layout) != null) {
            return;
        }
        String className = getIntent().getStringExtra("FragmentClass");
        Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), className);
        // An empty Bundle keeps getArguments non-null for fragments that read their arguments in
        // onCreate.
        fragment.setArguments(bundle != null ? bundle : new Bundle());
        getSupportFragmentManager().beginTransaction().replace(R.id.container_fragment_layout, fragment).commitNow();
    }

    @Override
    public void onUpdateUI() {
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_fragment_layout);
        // 页面已自行处理返回键时（关闭键盘、弹出确认框）不退出
        if (fragment instanceof BaseFragment && !((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up in the action bar goes through the same path as back, so a fragment can intercept
        // both.
        onBackPressed();
        return true;
    }
}
