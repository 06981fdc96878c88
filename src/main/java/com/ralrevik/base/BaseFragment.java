/*
 * Base for detail and form screens. A page can refuse the host's back press, and the class builds
 * label–value rows from the settings row layout.
 */
package com.ralrevik.base;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralrevik.R;

/**
 * 详情、表单类页面的基类
 */
public class BaseFragment extends Fragment {

    /**
     * 宿主界面收到返回键时调用；返回 false 表示页面已自行处理
     */
    public boolean onBackPressed() {
        return true;
    }

    /**
     * 详情页的一行：标题在左，值在右（设置行的布局，不带箭头）
     */
    protected void addValueRow(ViewGroup rows, String title, String value) {
        // Inflating against rows without attaching gives the row the layout params for that
        // parent; addView attaches it afterwards.
        View row = getLayoutInflater().inflate(R.layout.setting_cell_layout, rows, false);
        ((TextView) row.findViewById(R.id.setting_title_label)).setText(title);
        ((TextView) row.findViewById(R.id.setting_value_label)).setText(value);
        // INVISIBLE, unlike GONE, keeps the arrow's space, so the values line up with rows that do
        // show an arrow.
        row.findViewById(R.id.setting_arrow_indicator).setVisibility(View.INVISIBLE);
        rows.addView(row);
    }
}
