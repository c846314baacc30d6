/*
 * Second onboarding page, built once and cached like the first; tapping its image asks the
 * activity to switch from "fragment2" to "fragment3".
 */
package com.dorsavik.android.orbit.fragment;

import android.view.View;
import android.widget.ImageView;

import com.dorsavik.android.orbit.R;

public class LaunchingFragment2 extends BaseFragment {

    private View rootView;

    @Override
    public View initView() {
        // Only the first call inflates and wires the listener; later calls return the same view.
        if(rootView == null) {
            SwitchToFragment3Listener listener = new SwitchToFragment3Listener();
            rootView = View.inflate(mActivity, R.layout.created_account_pager_2, null);
            ImageView image = rootView.findViewById(R.id.viewpage_2);
            image.setOnClickListener(listener);
        }
        return rootView;
    }

    class SwitchToFragment3Listener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mActivity.switchFragment("fragment2", "fragment3");
        }
    }
}
