package com.dodola.listview.extlib;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stretch effect for ListViewExt: dragging past the top or the bottom of the list scales it
 * vertically from that edge, and the scale springs back once the finger is lifted.
 */
public class ListViewEnhance {

    /**
     * Extra scale reached when the drag is as long as the list is high.
     */
    private static final float MAX_EXTRA_SCALE = 0.2f;
    private static final long RESET_DURATION = 200;

    /**
     * Called after the children are drawn; a stretched list that is no longer touched goes back.
     */
    public static void onRenderTick(ListViewExt list, Canvas canvas) {
        if (list.mScaleYDirty && !list.mIsTouching) {
            resetScale(list);
        }
    }

    public static void onTouchDown(ListViewExt list, MotionEvent ev) {
        list.mIsTouching = true;
        if (list.mAnimatorSet != null) {
            list.mAnimatorSet.cancel();
            list.mAnimatorSet = null;
        }
    }

    /**
     * Stretches the list when a downward drag (offset above 0) starts at the top, or an upward
     * drag at the bottom, and returns true; otherwise leaves it unscaled and returns false.
     */
    public static boolean needListScale(ListViewExt list, int offset) {
        int height = list.getHeight();
        float pivotY;
        if (offset > 0 && isAtTop(list)) {
            pivotY = 0;
        } else if (offset < 0 && isAtBottom(list)) {
            pivotY = height;
        } else {
            if (list.mScaleYDirty) {
                list.setScaleY(1f);
                list.mScaleYDirty = false;
            }
            return false;
        }
        if (height <= 0) {
            return false;
        }
        list.mLastPivotY = pivotY;
        list.setPivotY(pivotY);
        list.setScaleY(1f + MAX_EXTRA_SCALE * Math.min(Math.abs(offset), height) / height);
        list.mScaleYDirty = true;
        list.invalidate();
        return true;
    }

    public static void resetScale(ListViewExt list) {
        list.mScaleYDirty = false;
        if (list.mAnimatorSet != null) {
            list.mAnimatorSet.cancel();
        }
        list.setPivotY(list.mLastPivotY);
        list.mAnimatorSet = new AnimatorSet();
        list.mAnimatorSet.play(ObjectAnimator.ofFloat(list, View.SCALE_Y, list.getScaleY(), 1f));
        list.mAnimatorSet.setDuration(RESET_DURATION);
        list.mAnimatorSet.start();
    }

    private static boolean isAtTop(ListViewExt list) {
        return list.getFirstVisiblePosition() == 0
                && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    private static boolean isAtBottom(ListViewExt list) {
        int childCount = list.getChildCount();
        return list.getLastVisiblePosition() == list.getCount() - 1
                && (childCount == 0 || list.getChildAt(childCount - 1).getBottom()
                <= list.getHeight() - list.getPaddingBottom());
    }
}
