package com.ralrevik.patrol.fragments;

import com.ralrevik.base.BaseFragment;

/**
 * TODO(issue 3)
 */
public class ParkListFragment extends BaseFragment {
}
