/*
 * First onboarding page: inflates its layout once and hands back the cached view on later calls.
 * Tapping its image asks the activity to switch from "fragment1" to "fragment2".
 */
package com.dorsavik.android.orbit.fragment;

import android.view.View;
import android.widget.ImageView;

import com.dorsavik.android.orbit.R;

public class LaunchingFragment1 extends BaseFragment {

    private View rootView;

    @Override
    public View initView() {
        // Because rootView survives repeated onCreateView calls, inflation and listener wiring
        // happen only once.
        if(rootView == null) {
            SwitchToFragment2Listener listener = new SwitchToFragment2Listener();
            rootView = View.inflate(mActivity, R.layout.created_account_pager_1, null);
            ImageView image = rootView.findViewById(R.id.viewpage_1);
            image.setOnClickListener(listener);
        }
        return rootView;
    }

    /**
     * 点击切换到fragment2
     */
    class SwitchToFragment2Listener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mActivity.switchFragment("fragment1", "fragment2");
        }
    }
}
