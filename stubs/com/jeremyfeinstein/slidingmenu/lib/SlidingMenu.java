/*
 * Stand-in for SlidingMenu (not served): a layer over the activity's content that holds the menu
 * view. It shows while the menu is open and is gone while it is closed; it opens and closes at
 * once, without dragging, sliding, shadow or fade. While it is open, a tap on the strip of content
 * left beside the menu closes it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;

    private OnOpenListener onOpenListener;
    private OnCloseListener onCloseListener;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public SlidingMenu(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setMenu(View view) {
        removeAllViews();
        addView(view);
    }

    /**
     * The menu is laid out on the left, the only side the app uses.
     */
    public void setMode(int mode) {
    }

    /**
     * The menu opens only by toggle or showMenu; there is no swipe to open it.
     */
    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(Drawable drawable) {
    }

    public void setFadeDegree(float fadeDegree) {
    }

    public void setBehindScrollScale(float scrollScale) {
    }

    /**
     * The offset is the width of the strip of content that stays in view right of the open menu.
     */
    public void setBehindOffsetRes(int resId) {
        setPadding(0, 0, getResources().getDimensionPixelSize(resId), 0);
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        onCloseListener = listener;
    }

    public boolean isMenuShowing() {
        return getVisibility() == VISIBLE;
    }

    public void showMenu() {
        setVisibility(VISIBLE);
        if (onOpenListener != null) {
            onOpenListener.onOpen();
        }
    }

    public void showContent() {
        setVisibility(GONE);
        if (onCloseListener != null) {
            onCloseListener.onClose();
        }
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    /**
     * Gets the touches the menu does not take; the content under the open menu gets none.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= getWidth() - getPaddingRight()) {
            showContent();
        }
        return true;
    }
}
