/*
 * A LinearLayout that also implements RotateLayoutableWidget. It reports its center and size, and
 * passes each layout pass on to an optional listener. It rotates through the view's own
 * setRotation when the API-level check passes. Otherwise it stores the angle and rotates the
 * canvas in draw. On the first path the stored field stays zero, so draw takes the plain branch.
 */
package com.selrato.common.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.selrato.common.ApiHelper;

public class CustomLinearLayout extends LinearLayout implements RotateLayoutableWidget {

	OnLayoutListener layoutListener;

	/**
	 * Angle in degrees, read only by draw; setRotate sets it only when the API-level check fails.
	 */
	private float rotation = 0f;

	public CustomLinearLayout(Context context) {
		super(context);
	}

	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public CustomLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("NewApi")
	@Override
	public void setRotate(float rotation) {
		if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB)) {
			setRotation(rotation);
		} else {
			this.rotation = rotation;
		}
	}

	@Override
	public void setOnLayoutListener(OnLayoutListener listener) {
		layoutListener = listener;
	}

	@Override
	public PointF getCenter() {
		// Center in parent coordinates: left 10 and width 101 give x 60.5, because the halves are
		// taken in float, not int.
		return new PointF(0f + getLeft() + getWidth() / 2f, 0f + getTop() + getHeight() / 2f);
	}

	@Override
	public Point getSize() {
		return new Point(getWidth(), getHeight());
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// The superclass places the children before the listener is told, so the listener sees
		// their final positions.
		super.onLayout(changed, left, top, right, bottom);

		if (layoutListener != null) {
			layoutListener.onLayout(changed, left, top, right, bottom);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (rotation != 0) {
			canvas.save();
				// The canvas here is in the view's own coordinates: width 100 gives centerX 50.
				float centerX = (float) getWidth() / 2;
				float centerY = (float) getHeight() / 2;
				canvas.rotate(rotation, centerX, centerY);
				super.draw(canvas);
			canvas.restore();
		} else {
			super.draw(canvas);
		}
	}
}
