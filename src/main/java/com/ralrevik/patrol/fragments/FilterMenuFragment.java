package com.ralrevik.patrol.fragments;

import android.os.Bundle;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ralrevik.base.BaseFragment;

/**
 * TODO(issue 3)
 */
public class FilterMenuFragment extends BaseFragment {
    DrawerLayout mDrawerLayout;

    public static FilterMenuFragment newInstance(Bundle arguments) {
        FilterMenuFragment fragment = new FilterMenuFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setDrawerLayout(DrawerLayout drawerLayout) {
        mDrawerLayout = drawerLayout;
    }

    public void refreshData() {
    }

    public CharSequence getSelectedName() {
        return "全部";
    }
}
