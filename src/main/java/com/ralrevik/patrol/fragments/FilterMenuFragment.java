/*
 * Builds one radio button per ParkSpaceManager filter in code and keeps their labels and checked
 * state in step with the manager. A tap stores the filter in the manager, redraws the buttons, and
 * closes the drawer. The buttons sit in a plain LinearLayout, not a RadioGroup, so refreshData()
 * is what unchecks the others.
 */
package com.ralrevik.patrol.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ralrevik.base.BaseFragment;
import com.ralrevik.patrol.datamanager.ParkSpaceManager;

/**
 * 车位宫格左侧抽屉里的筛选菜单：每个条件后面是符合的车位数，选中后关闭抽屉
 */
public class FilterMenuFragment extends BaseFragment {
    DrawerLayout mDrawerLayout;
    /**
     * Sized from FILTER_NAMES so button i always stands for filter i.
     */
    RadioButton[] mFilterButtons = new RadioButton[ParkSpaceManager.FILTER_NAMES.length];

    public static FilterMenuFragment newInstance(Bundle arguments) {
        FilterMenuFragment fragment = new FilterMenuFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Must be called before any button is tapped, because the click handler uses this field
     * without a null check.
     */
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        mDrawerLayout = drawerLayout;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < mFilterButtons.length; i++) {
            // Final copy of the loop index for the click listener.
            final int filter = i;
            mFilterButtons[i] = new RadioButton(inflater.getContext());
            mFilterButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ParkSpaceManager.getInstance().setFilter(filter);
                    refreshData();
                    // 抽屉打开后被锁定为常开：改回锁定关闭即关上抽屉，之后仍只能从筛选按钮打开
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            });
            layout.addView(mFilterButtons[i]);
        }
        // Sets the initial labels and selection once all buttons exist.
        refreshData();
        return layout;
    }

    /**
     * Recomputes every count from the manager; for example, 10 spaces with 3 taken shows "占用（3）".
     * Call it after the space list changes. It only works after onCreateView(), where the buttons
     * are created.
     */
    public void refreshData() {
        ParkSpaceManager manager = ParkSpaceManager.getInstance();
        for (int i = 0; i < mFilterButtons.length; i++) {
            mFilterButtons[i].setText(ParkSpaceManager.FILTER_NAMES[i] + "（" + manager.getCount(i) + "）");
            mFilterButtons[i].setChecked(i == manager.getFilter());
        }
    }

    /**
     * Reads the manager, not the buttons, so it reflects the stored filter even before this view
     * exists.
     */
    public CharSequence getSelectedName() {
        return ParkSpaceManager.FILTER_NAMES[ParkSpaceManager.getInstance().getFilter()];
    }
}
