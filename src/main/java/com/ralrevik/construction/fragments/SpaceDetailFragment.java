package com.ralrevik.construction.fragments;

import com.ralrevik.base.BaseFragment;

/**
 * TODO(issue 9)
 */
public class SpaceDetailFragment extends BaseFragment {
}
