package com.ralrevik.merchant.fragments;

import com.ralrevik.base.BaseFragment;

/**
 * TODO(issue 8)
 */
public class ProfileFragment extends BaseFragment {
}
