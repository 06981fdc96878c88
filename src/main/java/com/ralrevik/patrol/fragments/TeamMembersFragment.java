package com.ralrevik.patrol.fragments;

import com.ralrevik.base.BaseFragment;

/**
 * TODO(issue 6)
 */
public class TeamMembersFragment extends BaseFragment {
}
