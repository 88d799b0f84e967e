/*
 * Before the normal LinearLayout measure, lowers the max width of one ellipsizing TextView so that
 * a horizontal row of exact width fits. Each visible child is measured and its width plus margins
 * is summed. If the sum exceeds the given width, the excess is taken from that TextView. It acts
 * only on a horizontal row with an EXACTLY width spec, exactly one ellipsizing TextView and no
 * visible child with weight.
 */
package com.selrato.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * LinearLayout のレイアウト幅が足りないときに、単一TextViewのマルチラインやEllipsize指定（省略文字）を行う
 *
 * (Note)
 *  TextView の EllipsizeAt.markquee は当クラス内では処理しない
 */
public class EllipsizeLayout extends LinearLayout {

	public EllipsizeLayout(Context context) {
		this(context, null);
	}
	public EllipsizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean cancelProcess = false;
		if (getOrientation() == LinearLayout.HORIZONTAL && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
			TextView tvEllipsize = null;
			int childCnt = this.getChildCount();
			int totalWidth = 0;
			for (int i=0; i<childCnt && !cancelProcess; i++) {
				View v = this.getChildAt(i);
				if (v == null || v.getVisibility() == GONE) {
					// ignore
					continue;
				}
				if (v instanceof TextView) {
					TextView tv = (TextView)v;
					if (tv.getEllipsize() != null) {
						if (tvEllipsize == null) {
							// ellipsize がある
							tvEllipsize = tv;
							// Resetting to MAX_VALUE lets the view measure at full width, so a cap
							// left from an earlier pass does not shrink the sum.
							tv.setMaxWidth(Integer.MAX_VALUE); // 最大値をセット
						}
						else {
							//second ellipcize
							cancelProcess = true;
						}
					}
				}
				LayoutParams params = (LayoutParams) v.getLayoutParams();
				if (params.weight > 0) {
					// weight が指定されている場合は、処理をキャンセルする
					cancelProcess = true;
				}
				this.measureChildWithMargins(v, widthMeasureSpec, 0, heightMeasureSpec, 0);
				totalWidth += v.getMeasuredWidth()+params.leftMargin+params.rightMargin;
			}
			// cancelProcess の時は、処理をキャンセル
			final int myWidth = MeasureSpec.getSize(widthMeasureSpec);
			cancelProcess = cancelProcess || tvEllipsize == null || totalWidth == 0;
			if (!cancelProcess && totalWidth > myWidth) {
				// MeasureSpec.EXACTLY かつ myWidth より大きい場合
				int maxWidth = tvEllipsize.getMeasuredWidth() - (totalWidth - myWidth);
				tvEllipsize.setMaxWidth(maxWidth >= 0 ? maxWidth : 0 );
			}
		}
		// The superclass then measures again using the new max width.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
