/*
 * Third onboarding page: inflates and caches its layout and wires the image tap to switch from
 * "fragment3" to "fragment4". On two specific 1440-wide screen sizes it widens the start margin of
 * one text view.
 */
package com.dorsavik.android.orbit.fragment;

import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsavik.android.orbit.R;

public class LaunchingFragment3 extends BaseFragment {

    private View rootView;

    @Override
    public View initView() {
        if(rootView == null) {
            SwitchToFragment4Listener listener = new SwitchToFragment4Listener();
            rootView = View.inflate(mActivity, R.layout.created_account_pager_3, null);
            ImageView image = rootView.findViewById(R.id.viewpage_3);
            image.setOnClickListener(listener);

            //在1440宽的屏幕上调整文字的左边距
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // Only displays reporting exactly 1440x2392 or 1440x2560 pixels match; any other size,
            // including other 1440-wide ones, keeps the layout margin.
            if ((size.x == 1440 && size.y == 2392)||(size.x == 1440 && size.y == 2560)) {
                TextView textView = rootView.findViewById(R.id.text_1);
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
                int currentLeftMargin = marginLayoutParams.getMarginStart();
                // Integer math scales by 1.3 with truncation, e.g. a 40 px margin gives 40*13 =
                // 520, then 520/10 = 52. Multiplying before dividing keeps the fraction from being
                // lost.
                int adjustLeftMargin = (currentLeftMargin * 13/10);
                marginLayoutParams.setMarginStart(adjustLeftMargin);
                // Because this block runs only when rootView is first built, the margin is scaled
                // once rather than compounding on every onCreateView.
                textView.setLayoutParams(marginLayoutParams);
            }

        }
        return rootView;
    }

    class SwitchToFragment4Listener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            mActivity.switchFragment("fragment3", "fragment4");
        }
    }
}
