/*
 * Hosts a RealTimeOrderFragment inside a FrameLayout built in code, and gives the child this
 * fragment's own arguments Bundle unchanged, so the child reads the same keys the caller put here.
 */
package com.ralrevik.patrol.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralrevik.R;
import com.ralrevik.base.BaseFragment;

/**
 * 车位详情：显示该车位的实时订单（RealTimeOrderFragment），参数原样交给它
 */
public class ParkSpaceDetail extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        // The id is what findFragmentById and replace below use to find the container, so it must
        // stay the same between the two methods.
        layout.setId(R.id.park_space_detail_container);
        return layout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After the fragment is recreated, the child manager brings back the old child, so a new
        // one is added only when the container is empty; commitNow attaches it before this method
        // returns.
        if (getChildFragmentManager().findFragmentById(R.id.park_space_detail_container) == null) {
            RealTimeOrderFragment fragment = new RealTimeOrderFragment();
            fragment.setArguments(getArguments());
            getChildFragmentManager().beginTransaction().replace(R.id.park_space_detail_container, fragment).commitNow();
        }
    }
}
