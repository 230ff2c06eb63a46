/*
 * Abstract fragment contract: report the first visible list row, and reload from string
 * parameters.
 */
package com.example.wondershare.fragment;

import android.support.v4.app.Fragment;

/**
 * Function : 基类
 */
public abstract class UserCenterBaseFragment extends Fragment {
    public abstract int getFirstVisibleIndex();

    public abstract void refreshData(final String... params);
}
