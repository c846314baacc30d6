/*
 * Shows a swipeable, full-screen guide of six instruction images with a row of six page dots.
 * initViews builds one ImageView per drawable and hands them to IntroductionsAdapter. The activity
 * listens for page changes so that each selection relights exactly one dot. It also reads the
 * pager's private left and right edge-effect fields by reflection into leftEdge and rightEdge.
 */
package com.dorsavik.android.orbit.activity_net.protect;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.core.widget.EdgeEffectCompat;
import androidx.viewpager.widget.ViewPager;

import com.dorsavik.android.orbit.R;
import com.dorsavik.android.orbit.activity_net.BaseActivity;
import com.dorsavik.android.orbit.adapter.IntroductionsAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class DeviceInstructionActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	private ImageView imgDot1, imgDot2, imgDot3, imgDot4, imgDot5, imgDot6, closeButton;
	private ViewPager viewPager;
	private IntroductionsAdapter pagerAdapter;
	private List<View> pageViews;
	/**
	 * Filled only if the reflective lookup in initViews succeeds; otherwise these stay null.
	 */
	EdgeEffectCompat leftEdge;
	EdgeEffectCompat rightEdge;
	/**
	 * The order here is the page order, and index i maps to imgDot(i+1) in highlightDot, so the
	 * count must stay six to match the dots.
	 */
	private static final int[] instructionImages = {
			R.drawable.protect_instruction_1, R.drawable.protect_instruction_2,
			R.drawable.protect_instruction_3, R.drawable.protect_instruction_4,
			R.drawable.protect_instruction_5, R.drawable.protect_instruction_6};

	private void initViews() {
		viewPager = findViewById(R.id.viewPager);
		imgDot1 = findViewById(R.id.img_dot1);
		imgDot2 = findViewById(R.id.img_dot2);
		imgDot3 = findViewById(R.id.img_dot3);
		imgDot4 = findViewById(R.id.img_dot4);
		imgDot5 = findViewById(R.id.img_dot5);
		imgDot6 = findViewById(R.id.img_dot6);
		closeButton = findViewById(R.id.iv_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// 初始化gallery
		pageViews = new ArrayList<>();
		// One params object is shared by every page image, so all pages fill the pager.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		//添加图片
		for (int i = 0; i < instructionImages.length; i++) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(params);
			imageView.setImageResource(instructionImages[i]);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			pageViews.add(imageView);
		}
		pagerAdapter = new IntroductionsAdapter(pageViews);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		// Any failure here, such as a missing field name or a field of another type, is caught and
		// printed, and the pager still works without these references.
		try {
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

	private void resetDots() {
		imgDot1.setImageResource(R.drawable.icon_dot_down);
		imgDot2.setImageResource(R.drawable.icon_dot_down);
		imgDot3.setImageResource(R.drawable.icon_dot_down);
		imgDot4.setImageResource(R.drawable.icon_dot_down);
		imgDot5.setImageResource(R.drawable.icon_dot_down);
		imgDot6.setImageResource(R.drawable.icon_dot_down);
	}

	/**
	 * Sets every dot to the down icon, then marks the one for pos. A position outside 0 to 5
	 * leaves all dots down.
	 */
	private void highlightDot(int pos) {
		resetDots();
		switch (pos) {
			case 0:
				imgDot1.setImageResource(R.drawable.icon_dot_up_2);
				break;
			case 1:
				imgDot2.setImageResource(R.drawable.icon_dot_up_2);
				break;
			case 2:
				imgDot3.setImageResource(R.drawable.icon_dot_up_2);
				break;
			case 3:
				imgDot4.setImageResource(R.drawable.icon_dot_up_2);
				break;
			case 4:
				imgDot5.setImageResource(R.drawable.icon_dot_up_2);
				break;
			case 5:
				imgDot6.setImageResource(R.drawable.icon_dot_up_2);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_instruction_2);
		initViews();
	}

	@Override
	public void onPageScrolled(int i, float v, int i1) {

	}

	@Override
	public void onPageSelected(int i) {
		highlightDot(i);
	}

	@Override
	public void onPageScrollStateChanged(int i) {

	}
}
