/*
 * A TextView that changes its text size to fit a box, with the same rotation, center, size and
 * layout-listener support as the linear layout widget. setSize and onLayout both feed autoResize.
 * It picks a box size and calls resizeText only while needsResize is set, the view is visible and
 * the text is non-empty. resizeText asks FontUtil.getMaxFontSize for a size, using the last
 * applied size as a hint, and then clears needsResize. setText, setTypeface, setSize and
 * resetPreTextSize set the flag again.
 */
package com.selrato.common.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.selrato.common.ApiHelper;
import com.selrato.common.util.FontUtil;

public class CustomTextView extends TextView implements RotateLayoutableWidget {

	OnLayoutListener layoutListener;

	/**
	 * Box last passed to setSize; autoResize falls back to these when neither the argument nor the
	 * measured size is positive.
	 */
	private int lastWidth;
	private int lastHeight;

	private float rotation = 0f;
	/**
	 * Last text size in pixels applied by resizeText; zero means none yet, so a hint of zero is
	 * passed.
	 */
	private float currentTextSize = 0;
	private boolean needsResize = true;
	private boolean pendingRefresh = false;
	private boolean textDirty = false;

	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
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
		return new PointF(0f + getLeft() + getWidth() / 2f, 0f + getTop() + getHeight() / 2f);
	}

	@Override
	public Point getSize() {
		return new Point(getWidth(), getHeight());
	}

	public void setSize(Point point) {
		setSize(point.x, point.y);
	}

	/**
	 * A width or height of zero or less still counts as a change and sets the flag, but leaves
	 * that dimension unset. autoResize runs on every call, yet only resizes while needsResize is
	 * true.
	 */
	public void setSize(int width, int height) {
		if (lastWidth != width || lastHeight != height) {
			needsResize = true;

			if (width > 0) {
				setWidth(width);
			}
			if (height > 0) {
				setHeight(height);
			}
		}

		lastWidth = width;
		lastHeight = height;

		autoResize(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		autoResize(right - left, bottom - top);

		if (layoutListener != null) {
			layoutListener.onLayout(changed, left, top, right, bottom);
		}
	}

	private void autoResize(int width, int height) {
		final CharSequence text = getText();
		// Each dimension falls back from the argument to the measured size to the last setSize
		// value, else -1: width 0, measured 0 and last 120 give 120.
		int w = width > 0 ? width :
			getMeasuredWidth() > 0 ? getMeasuredWidth() :
			lastWidth > 0 ? lastWidth : -1;
		int h = height > 0 ? height :
			getMeasuredHeight() > 0 ? getMeasuredHeight() :
			lastHeight > 0 ? lastHeight : -1;

		if (needsResize && isVisible() && text != null && text.length() > 0) {
			resizeText(w, h);
		}
	}

	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public void draw(Canvas canvas) {
		if (rotation != 0) {
			canvas.save();

				// API 11未満での回転処理
				if (!ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB)) {
					float centerX = (float) getWidth() / 2;
					float centerY = (float) getHeight() / 2;
					canvas.rotate(rotation, centerX, centerY);

					// 描画範囲の補正を行う
					double rad = Math.PI * rotation / 180;
					double sin = Math.abs(Math.sin(rad));
					double cos = Math.abs(Math.cos(rad));
					// Box that bounds the rotated view; the canvas is scaled by view size over box
					// size. For 100x50 at 90 degrees the box is 50x100, so scaleX is 2 and scaleY
					// is 0.5.
					float width = (float) (getWidth() * cos + getHeight() * sin);
					float height = (float) (getWidth() * sin + getHeight() * cos);

					float clpX = getWidth() / 2f + getLeft();
					float clpY = -getHeight() / 2f + getTop();

					// 拡大・縮小処理
					float scaleX = getWidth() / width;
					float scaleY = getHeight() / height;
					// The opposite translations around scale move the point the scale acts about,
					// from the origin to one set by clpX and clpY.
					canvas.translate(-clpX, -clpY);
					canvas.scale(scaleX, scaleY);
					canvas.translate(clpX, clpY);
				}

				super.draw(canvas);

				canvas.restore();

		} else {
			super.draw(canvas);
		}
	}

	@Override
	public void setTypeface(Typeface tf) {
		// With no current typeface, or the same one, the flag is left as it is.
		if (getTypeface() != null && !getTypeface().equals(tf)) {
			// フォントが変更された場合、再度フォントサイズ調整を実施
			needsResize = true;
		}
		super.setTypeface(tf);
	}

	/**
	 * テキストサイズを変更して、指定されたサイズに収まるようにする
	 * @param width
	 * @param height
	 */
	public void resizeText(int width, int height) {
		// 余白を排除して計算する
		setPadding(0, 0, 0, 0);

		TextPaint paint = getPaint();
		final CharSequence text = getText();

		if (text != null && paint != null) {
			// Hint is the last applied size plus five pixels, or zero before any size was applied:
			// last size 20 gives hint 25.
			int hint = (int) (currentTextSize > 0 ? currentTextSize + 5 : 0);
			Rect bounds = new Rect(getLeft(), getTop(), getRight(), getBottom());
			float newSize = FontUtil.getMaxFontSize(hint, text.toString(), width, height, paint, bounds);
			if (newSize > 0) {
				if (currentTextSize != newSize) {
					append("");
					setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
				} else if (pendingRefresh) {
					pendingRefresh = false;
				}
				currentTextSize = newSize;
			}
		}
		// These run even when no positive size was found, so a failed fit is not tried again until
		// some change sets the flag.
		postInvalidate();
		needsResize = false;
	}

	/**
	 * Forgets the applied size so the next resizeText passes a hint of zero, and forces that
	 * resize.
	 */
	public void resetPreTextSize() {
		currentTextSize = 0;
		needsResize = true;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Null text is stored as empty.
		if (text == null) {
			text = "";
		}
		final CharSequence currentText = getText();
		// A change to a nonzero length, or to different content of the same length, flags a
		// resize. Text that gets shorter also clears the last size: "abcd" to "ab" resets it,
		// while "ab" to "abcd" keeps it as the hint.
		if (currentText == null || (text.length() > 0 && text.length() != currentText.length())) {
			// 文字数に変更があった場合、再度フォントサイズ調整を実施
			needsResize = true;
			if (currentText == null || text.length() < currentText.length()) {
				resetPreTextSize();
			}
		} else if (!currentText.equals(text)) {
			needsResize = true;
		}
		super.setText(text, type);
		textDirty = false;
	}
}
