/*
 * Base for the onboarding pages. onCreateView first stores the host activity, cast to
 * CreatedAccountActivity, in mActivity and then returns the subclass's initView result, so
 * initView can already use mActivity.
 */
package com.dorsavik.android.orbit.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.dorsavik.android.orbit.activity_net.CreatedAccountActivity;

public abstract class BaseFragment extends Fragment {

    public CreatedAccountActivity mActivity;

    /**
     * 初始化布局
     */
    public abstract View initView();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = (CreatedAccountActivity) getActivity();

        //返回一个view对象
        return initView();
    }
}
