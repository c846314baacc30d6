/*
 * Last onboarding page: inflates and caches its layout and, on 1440x2392 and 1440x2560 screens,
 * widens the start margins of two text views. Its OK button either goes to the main activity or
 * shows an email verification dialog, depending on mActivity.getFBLogin().
 */
package com.dorsavik.android.orbit.fragment;

import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;

public class LaunchingFragment4 extends BaseFragment {

    private View rootView;
    @Override
    public View initView() {
        if (rootView == null) {
            ContinueClickListener listener = new ContinueClickListener();
            rootView = View.inflate(mActivity, R.layout.created_account_pager_4, null);
            Button done = rootView.findViewById(R.id.ok);
            done.setOnClickListener(listener);

            //在1440宽的屏幕上调整文字的左边距
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            if ((size.x == 1440 && size.y == 2392)||(size.x == 1440 && size.y == 2560)) {
                TextView textView = rootView.findViewById(R.id.text_1);
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                int currentLeftMargin = marginLayoutParams.getMarginStart();
                // Here the factor is 1.2 in integer math, e.g. a 40 px margin becomes 40*12 = 480,
                // then 480/10 = 48. A margin of 4 px or less stays unchanged, because 4*12/10
                // truncates to 4.
                int adjustLeftMargin = (currentLeftMargin * 12/10);
                marginLayoutParams.setMarginStart(adjustLeftMargin);
                textView.setLayoutParams(marginLayoutParams);

                // The same steps are repeated for text_2 with a fresh lookup, so each view's own
                // start margin is scaled independently.
                textView = rootView.findViewById(R.id.text_2);
                marginLayoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                currentLeftMargin = marginLayoutParams.getMarginStart();
                adjustLeftMargin = (currentLeftMargin * 12/10);
                marginLayoutParams.setMarginStart(adjustLeftMargin);
                textView.setLayoutParams(marginLayoutParams);
            }
        }
        return rootView;
    }

    private class ContinueClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A true flag goes straight to switchToNetMainActivity; false shows the verify-email
            // dialog instead.
            if (mActivity.getFBLogin()) {
                mActivity.switchToNetMainActivity();
            } else {
                mActivity.showVerifyEmailDialog();
            }
        }
    }
}
