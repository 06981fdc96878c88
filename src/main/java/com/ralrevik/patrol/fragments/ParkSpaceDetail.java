package com.ralrevik.patrol.fragments;

import com.ralrevik.base.BaseFragment;

/**
 * TODO(issue 4)
 */
public class ParkSpaceDetail extends BaseFragment {
}
