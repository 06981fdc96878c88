package com.ralrevik.patrol.fragments;

import com.ralrevik.base.BaseFragment;

/**
 * TODO(issue 5)
 */
public class BillListFragment extends BaseFragment {
}
