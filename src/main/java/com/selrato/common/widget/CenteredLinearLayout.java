/*
 * Caps the width that a LinearLayout is measured with at its max_width attribute, keeping the
 * parent's measure mode; height passes through unchanged.
 */
package com.selrato.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import com.selrato.common.R;

public class CenteredLinearLayout extends LinearLayout {

    private final int maxWidth;

    public CenteredLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CenteredLinearLayout);
        // 0 when the attribute is absent, which turns the cap off.
        maxWidth = a.getDimensionPixelSize(R.styleable.CenteredLinearLayout_max_width, 0);
    }

    @java.lang.Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int sw = MeasureSpec.getSize(widthMeasureSpec);
        final int sh = MeasureSpec.getSize(heightMeasureSpec);
        final float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sw, getContext().getResources().getDisplayMetrics());

        int width = widthMeasureSpec;
        // Example: max_width 600 px with an offer of exactly 1080 measures the children at exactly
        // 600; offers of 600 or less pass through.
        if (maxWidth > 0 && sw > maxWidth) {
            final int mode = MeasureSpec.getMode(widthMeasureSpec);
            width = MeasureSpec.makeMeasureSpec(maxWidth, mode);
        }
        super.onMeasure(width, heightMeasureSpec);
    }
}
