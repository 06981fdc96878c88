package com.ralrevik.base;

import androidx.fragment.app.Fragment;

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
}
