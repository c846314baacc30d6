/*
 * Shows a three-page swipeable introduction and, when the user tries to swipe beyond the final
 * page, opens ContactListActivity with isFirstAdd set and closes itself. onCreate sets the layout
 * and calls initViews, which inflates the pages, prepares the animated GIF and optional row on the
 * middle page, and attaches an IntroductionsAdapter. The activity is its own page listener:
 * onPageSelected moves the highlighted dot, and onPageScrollStateChanged uses the dragged flag to
 * tell a drag that ended without settling from a normal page change.
 */
package com.dorsavik.android.orbit.activity_net.protect;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.widget.EdgeEffectCompat;
import androidx.viewpager.widget.ViewPager;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.BaseActivity;
import com.dorsavik.android.orbit.adapter.IntroductionsAdapter;
import com.dorsavik.android.orbit.utility.DateUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class DeviceNavigationPage extends BaseActivity implements ViewPager.OnPageChangeListener
{

    private List<View> views;
    private ViewPager viewPager;
    private IntroductionsAdapter adapter;

    private ImageView dot1, dot2, dot3;
    private LinearLayout llOne;
    private LinearLayout llTwo;
    private LinearLayout llThree;
    private LinearLayout llFour;

    /**
     * Animated image on the second page; initViews gives it a GIF decoded from a drawable
     * resource.
     */
    private GifImageView gifImage;

    private void initViews()
    {
        viewPager = findViewById(R.id.viewPager);

        dot1 = findViewById(R.id.img_dot1);
        dot2 = findViewById(R.id.img_dot2);
        dot3 = findViewById(R.id.img_dot3);

        LayoutInflater inflater = LayoutInflater.from(this);
        views = new ArrayList();

        // Pages are inflated without a parent because the pager adapter attaches them; the order
        // they are added to views below fixes the page index to dot mapping used by selectDot.
        View view1 = inflater.inflate(R.layout.layout_navigation_1, null);
        View view2 = inflater.inflate(R.layout.layout_navigation_2, null);
        View view3 = inflater.inflate(R.layout.layout_navigation_3, null);

        gifImage = view2.findViewById(R.id.gif1);
        llOne = view2.findViewById(R.id.ll_one);
        llTwo = view2.findViewById(R.id.ll_two);
        llThree = view2.findViewById(R.id.ll_three);
        llFour = view2.findViewById(R.id.ll_four);

        // INVISIBLE rather than GONE keeps the row's space, so the page layout stays the same in
        // either case.
        if (DateUtil.isUSTimeZone()) {
            llFour.setVisibility(View.VISIBLE);
        } else {
            llFour.setVisibility(View.INVISIBLE);
        }


        try {
            // If the GIF cannot be decoded the exception is only printed and gifImage keeps what
            // the layout gave it; the loop count of 100 limits how many times the animation
            // repeats.
            GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.icon_back_nac_2_gif);
            gifFromResource.setLoopCount(100);
            gifImage.setImageDrawable(gifFromResource);
        } catch (Exception e) {
            e.printStackTrace();
        }

        views.add(view1);
        views.add(view2);
        views.add(view3);

        adapter = new IntroductionsAdapter(views);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);

        try {
            // Reads the pager's private edge-effect fields by reflection into leftEdge and
            // rightEdge; any failure, such as a field not existing, is printed and leaves both
            // fields null.
            Field leftEdge = viewPager.getClass().getDeclaredField("mLeftEdge");
            Field rightEdge = viewPager.getClass().getDeclaredField("mRightEdge");
            if (leftEdge != null && rightEdge != null) {
                leftEdge.setAccessible(true);
                rightEdge.setAccessible(true);
                this.leftEdge = (EdgeEffectCompat) leftEdge.get(viewPager);
                this.rightEdge = (EdgeEffectCompat) rightEdge.get(viewPager);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Puts every dot back to the unselected image so selectDot only has to light one.
     */
    private void resetDots()
    {
        dot1.setImageResource(R.drawable.icon_dot_down);
        dot2.setImageResource(R.drawable.icon_dot_down);
        dot3.setImageResource(R.drawable.icon_dot_down);

    }

    /**
     * Maps page 0, 1 and 2 to dot1, dot2 and dot3; any other position leaves all dots unselected
     * after resetDots.
     */
    private void selectDot(int position)
    {
        resetDots();
        switch (position) {
            case 0:
                dot1.setImageResource(R.drawable.icon_dot_up);
                break;
            case 1:
                dot2.setImageResource(R.drawable.icon_dot_up);
            break;
            case 2:
                dot3.setImageResource(R.drawable.icon_dot_up);
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_instruction);
        initViews();
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }


    @Override
    public void onPageSelected(int position)
    {
        selectDot(position);
    }


    @Override
    public void onPageScrollStateChanged(int state)
    {
        // For example, swiping left on the last page goes DRAGGING then straight to IDLE, so
        // dragged stays false and the contact list opens; swiping back to the middle page passes
        // through SETTLING and ends idle there, which does nothing.
        switch (state) {
            case ViewPager.SCROLL_STATE_DRAGGING:

                // A new drag clears the flag, and only a later SETTLING sets it again before IDLE
                // is reached.
                dragged = false;
                break;
            case ViewPager.SCROLL_STATE_IDLE:
                // Idle on the last page without a settle means the user tried to swipe past it
                if (viewPager.getCurrentItem() == viewPager.getAdapter().getCount() - 1 && !dragged) {
                    // The intent carries isFirstAdd=true, and finish removes this introduction so
                    // pressing back does not return to it.
                    Intent intent = new Intent(activity, ContactListActivity.class);
                    intent.putExtra("isFirstAdd", true);
                    startActivity(intent);
                    finish();
                }
                viewPager.getCurrentItem();
                // Set after the check so that a later IDLE without a fresh DRAGGING does not
                // trigger the launch.
                dragged = true;
                break;
            case ViewPager.SCROLL_STATE_SETTLING:

                dragged = true;
                break;
        }
    }

    private EdgeEffectCompat leftEdge;
    private EdgeEffectCompat rightEdge;
    /**
     * Package-private flag, false by default, shared by the scroll-state cases above.
     */
    boolean dragged;
}
