/*
 * Stand-in for ScrollChoice (not served): a scrolling wheel (Android's NumberPicker) of the given
 * items that reports the item the user scrolls to.
 */
package com.webianks.library.scroll_choice;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.List;

public class ScrollChoice extends NumberPicker {

    public interface OnItemSelectedListener {
        void onItemSelected(ScrollChoice scrollChoice, int position, String name);
    }

    public ScrollChoice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the items with the one at defaultIndex selected; an index outside the list selects
     * the nearest end of it.
     */
    public void addItems(List<String> items, int defaultIndex) {
        setMinValue(0);
        setMaxValue(items.size() - 1);
        setDisplayedValues(items.toArray(new String[0]));
        setWrapSelectorWheel(false);
        setValue(defaultIndex);
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        setOnValueChangedListener(new OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                listener.onItemSelected(ScrollChoice.this, newVal, getDisplayedValues()[newVal]);
            }
        });
    }
}
