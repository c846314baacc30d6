/*
 * Extends ListView so ListViewEnhance can act on it: each draw hands the canvas to onRenderTick
 * after the normal list drawing, and touch handling tracks the finger's y, calls onTouchDown on
 * downs, consults needListScale on moves and calls resetScale on a cancel while mIsTouching is
 * set. Every constructor turns off over-scroll and fading edges.
 */
package com.dodola.listview.extlib;

import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ListViewExt extends ListView {


    protected int mInertia;
    protected float mLastPivotY;
    protected int mDownMotionY;
    protected boolean mScaleYDirty;
    protected boolean mIsShortList;
    protected boolean mIsTouching;
    protected int mLastY;
    protected int mOffsetY;
    protected AnimatorSet mAnimatorSet;




    public ListViewExt(Context context) {
        super(context);
        initView();
    }

    public ListViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ListViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        setOverScrollMode(OVER_SCROLL_NEVER);
        setFadingEdgeLength(0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // onRenderTick runs only for a non-null canvas, after the list's children are drawn.
        if (canvas != null) {
            ListViewEnhance.onRenderTick(this, canvas);
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case 0:
            case 5:
                ListViewEnhance.onTouchDown(this, ev);
                // Codes 0 and 5 are ACTION_DOWN and ACTION_POINTER_DOWN. Shifting mDownMotionY
                // keeps the last drag distance: with mDownMotionY 100 and mLastY 160, a new down
                // at 300 sets it to 240, so the offset stays 60.
                mDownMotionY = y - (mLastY - mDownMotionY);
                mLastY = y;
                break;
            case 1:
            case 6:
                mLastY = y;
                if (this.mIsTouching) {
                    this.mIsTouching = false;
                }
                break;
            case 2:
                int offset = y - mDownMotionY;
                if (!mIsTouching) {
                    ListViewEnhance.onTouchDown(this, ev);

                }
                // Both offset and mInertia hold y minus mDownMotionY, the drag distance
                // accumulated across downs.
                mInertia = (y - mDownMotionY);
                if (!ListViewEnhance.needListScale(this, offset)) {
                    if (y != mLastY) {
                        mLastY = y;
                    }
                } else {
                    mLastY = y;
                }
                break;
            case 3:
                if (this.mIsTouching) {
                    this.mIsTouching = false;
                    ListViewEnhance.resetScale(this);
                }
                break;
        }


        // Returning ListView's own result keeps normal list scrolling intact, whatever the
        // branches above did.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onTouchModeChanged(boolean isInTouchMode) {
        super.onTouchModeChanged(isInTouchMode);
    }


}
