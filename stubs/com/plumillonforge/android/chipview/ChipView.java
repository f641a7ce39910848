/*
 * Lays the chips out as wrapping rows. onMeasure and onLayout walk the children by the same rule:
 * a chip starts a new line when it would run past the inner width, unless it is the first chip on
 * its line, and mSpacing is left between chips and between lines. setChipBackgroundColor gives
 * every existing label a fresh rounded background in the new color.
 */
package com.plumillonforge.android.chipview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for Plumillon's ChipView (library not served): shows each {@link Chip} as a rounded label,
 * laid out left to right and wrapped onto new lines.
 */
public class ChipView extends ViewGroup {
    private final int mSpacing;
    private int mChipBackgroundColor = 0xFFDDDDDD;

    public ChipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpacing = dp(4);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setChipList(List<Chip> chips) {
        removeAllViews();
        for (Chip chip : chips) {
            TextView label = new TextView(getContext());
            label.setText(chip.getText());
            label.setPadding(dp(10), dp(4), dp(10), dp(4));
            label.setBackground(chipBackground());
            addView(label);
        }
    }

    public void setChipBackgroundColor(int color) {
        mChipBackgroundColor = color;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackground(chipBackground());
        }
    }

    private GradientDrawable chipBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(mChipBackgroundColor);
        background.setCornerRadius(dp(12));
        return background;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.UNSPECIFIED);
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                x = 0;
                y += lineHeight + mSpacing;
                lineHeight = 0;
            }
            x += child.getMeasuredWidth() + mSpacing;
            width = Math.max(width, x - mSpacing);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(y + lineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += lineHeight + mSpacing;
                lineHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y, getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + mSpacing;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
