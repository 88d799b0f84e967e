/*
 * Keeps one widget's placement on a shared canvas as a centre, width and height stored as
 * fractions of the canvas size, plus a rotation angle, and turns that back into pixel rectangles
 * and Android layout params. Canvas size and the tag-to-widget map come from a CustomLayoutHandler
 * held in one static weak reference shared by every instance, so the first constructed instance or
 * setCustomHandler decides the handler for all. addPosition and addAngle re-run layoutView at
 * once, while the size setters and multiplyScale only set mSizeChanged. getRect, getRotatedRect
 * and buildMatrix rebuild pixel geometry from the fractions on each call.
 */
package com.selrato.myowncalendar.preference;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.selrato.common.ApiHelper;
import com.selrato.common.data.MyArrayList;
import com.selrato.common.math.Vector2D;
import com.selrato.common.util.MyDebugUtils;
import com.selrato.common.widget.AnalogClock;
import com.selrato.common.widget.CustomTextView;
import com.selrato.common.widget.RotateLayoutableWidget;

import java.lang.ref.WeakReference;

public class PositionRect {
	private static final String TAG = "Position";
	private static final float MIN_HEIGHT = 0.01f;
	private float mWidth, mHeight, mAngle = 0f; // size as fraction of the canvas, angle in radians
	private Vector2D mCenter;
	private String mViewTag;
	/**
	 * Reused buffer: getRotatedRect overwrites and returns this same object on every call, so
	 * callers must copy it if they keep it.
	 */
	RectF mRectRotated = new RectF();
	private static WeakReference<CustomLayoutHandler> mRefHandler;
	public PositionRect(CustomLayoutHandler h, RotateLayoutableWidget view, Rect rect) {
		// Only the first handler is stored, and later constructors keep it. setSize below divides
		// by that stored handler's canvas, while the centre uses h.
		if (mRefHandler == null)
			mRefHandler = new WeakReference<CustomLayoutHandler>(h);
		setSize(rect.width(), rect.height());
		view.setOnLayoutListener(new RotateLayoutableWidget.OnLayoutListener() {

			@Override
			public void onLayout(boolean changed, int left, int top, int right, int bottom) {
				if (changed)
					String.format("onLayout changed: [%d, %d][%d, %d]", left, top, right, bottom);
			}
		});
		// Example: a rect centred at (150, 300) on a 600x1200 canvas gives the centre (0.25,
		// 0.25).
		mCenter = new Vector2D(((float)rect.centerX()) / h.canvasWidth,
				((float)rect.centerY())/ h.canvasHeight);
		MyDebugUtils.assertTrue(mCenter != null);
		// The tag is the key layoutView() later uses to find the widget in the handler's
		// partsViews, so it must be set before the layoutView call.
		mViewTag = (String) ((View) view).getTag();
		String.format("<init> %s PositionRect:%s, center:%s",
				mViewTag,rect.toShortString(), mCenter);
		layoutView();
	}
	
	public synchronized static void setCustomHandler(CustomLayoutHandler handler) {
		mRefHandler = new WeakReference<CustomLayoutHandler>(handler);
	}

	public synchronized static CustomLayoutHandler getCustomHandler() {
		return mRefHandler == null ? null : mRefHandler.get();
	}
	boolean mSizeChanged = false;

	@Override
	public String toString() {
		MyArrayList<Float> l = new MyArrayList<Float>();
		l.add(mAngle);
		l.add(mCenter.getX());
		l.add(mCenter.getY());
		return "param:[" + l.join(",") + "], size:(" + mWidth + "," + mHeight + ")";
	}

	public void setSize(Point s) {
		setSize(s.x, s.y);
		mSizeChanged = true;
	}

	public void setWidth(int w) {
		mWidth = ((float) w) / mRefHandler.get().canvasWidth;
		mSizeChanged = true;
	}

	public void setHeight(int h) {
		mHeight = ((float) h) / mRefHandler.get().canvasHeight;
		mSizeChanged = true;
	}

	public void setSize(int w, int h) {
		setSize(w, h, true);
	}

	public void setSize(int w, int h, boolean shouldLayoutChildren) {
		final float cw = mRefHandler.get().canvasWidth;
		final float ch = mRefHandler.get().canvasHeight;
		mWidth = ((float) w) / cw;
		mHeight = ((float) h) / ch;
		mSizeChanged = shouldLayoutChildren;
		// The minimum applies to both fractions. For example, 5 px on a 600 px wide canvas is
		// about 0.0083, which fails the check.
		MyDebugUtils.assertTrue(mWidth >= MIN_HEIGHT && mHeight >= MIN_HEIGHT);
	}

	public synchronized void addPosition(Vector2D deltaPosition) {
		MyDebugUtils.assertTrue(mRefHandler != null && mRefHandler.get() != null);
		MyDebugUtils.assertTrue(deltaPosition != null);
		MyDebugUtils.assertTrue(mCenter != null);
		float fx = mCenter.getX() + deltaPosition.getX() / mRefHandler.get().canvasWidth;
		float fy = mCenter.getY() + deltaPosition.getY() / mRefHandler.get().canvasHeight;
		String.format("Center:%s", mCenter);
		// The centre is clamped to [0, 1.1] on each axis, so it may pass the right and bottom
		// edges by 10% of the canvas but never the left or top. Example: x at 1.05 plus 120 px on
		// a 600 px canvas gives 1.25, which becomes 1.1.
		if (1.1f < fy) { // 下にはみ出さないように
			fy = 1.1f;
		} else if (0f > fy) {
			fy = 0f;
		}
		if (1.1f < fx) {
			fx = 1.1f;
		} else if (0f > fx) {
			fx = 0f;
		}
		mCenter.set(fx, fy);
		layoutView();
	}

	public synchronized void addAngle(float deltaAngle) {
		// The angle only accumulates on Honeycomb and later. Layout still runs either way.
		if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB)) {
			mAngle += deltaAngle;
		}
		layoutView();
	}

	public synchronized void multiplyScale(float deltaScale) {
		float h = mHeight * deltaScale;
		// The factor is reduced so the height fraction never drops below MIN_HEIGHT, and the same
		// factor scales the width to keep the aspect ratio. Example: height 0.02 times 0.25 would
		// be 0.005, so the factor becomes 0.5 and the height becomes 0.01. No layout happens here.
		if (MIN_HEIGHT > h) {
			deltaScale = MIN_HEIGHT / mHeight;
		}
		mWidth *= deltaScale;
		mHeight *= deltaScale;
		mSizeChanged = true;
	}

	public RectF getRotatedRect() {
		if (mWidth == 0 || mHeight == 0) {
			return null;
		}
		final float width = mRefHandler.get().canvasWidth;
		final float height = mRefHandler.get().canvasHeight;
		// The rect starts at the origin in pixels. The matrix then yields the axis-aligned bounds
		// of the rotated rectangle around the centre.
		mRectRotated.set(0, 0, width * mWidth, height * mHeight);
		buildMatrix().mapRect(mRectRotated);
		return mRectRotated;
	}

	RectF mRect = new RectF();
	public RectF getRect() {
		if (null == mRefHandler
				|| null == mRefHandler.get()) {
			return null;
		}
		final float width = mRefHandler.get().canvasWidth;
		final float height = mRefHandler.get().canvasHeight;
		// Unrotated bounds. Example: centre (0.5, 0.5), size (0.2, 0.1) and canvas 1000x2000 give
		// (400, 900, 600, 1100).
		mRect.set((mCenter.getX() - mWidth / 2.0f) * width, (mCenter.getY() - mHeight / 2.0f)
				* height, (mCenter.getX() + mWidth / 2.0f)* width,
				(mCenter.getY() + mHeight / 2.0f)* height);
		return mRect;
	}

	private Matrix buildMatrix() {
		float rotate = getDegreesFromRadians(mAngle);
		float width = mRefHandler.get().canvasWidth;
		float height = mRefHandler.get().canvasHeight;
		float dw = mWidth * width / 2.0f;
		float dh = mHeight * height / 2.0f;
		Matrix m = new Matrix();
		// The post-operations apply in call order: move the rect's centre to the origin, rotate
		// about the origin, then move it to the pixel centre.
		m.postTranslate(-dw, -dh);
		m.postRotate(rotate);
		m.postTranslate(mCenter.getX() * width, mCenter.getY() * height);
		return m;
	}


	private static float getDegreesFromRadians(float rad) {
		return (float)(rad * 180.0 / Math.PI);
	}

	/**
	 * x and y must be canvas fractions like mCenter, not pixels. Comparing squares lets callers
	 * pick the nearest rect without a square root.
	 */
	public float getDistance2(float x, float y) {
		/** 距離の二乗 **/
		return (mCenter.getX() - x) * (mCenter.getX() - x) + 
				(mCenter.getY() - y) * (mCenter.getY() - y);
	}

	public void layoutView() {
		CustomLayoutHandler h = mRefHandler.get();
		// Does nothing when the handler is gone, there is no tag, or there is no partsViews.
		if (h != null && mViewTag != null && h.partsViews != null) {
			RotateLayoutableWidget v = h.partsViews.get(mViewTag);
			layoutView(v);
		}
	}
	
	public void layoutView(RotateLayoutableWidget view) {
		CustomLayoutHandler h = mRefHandler.get();
		MyDebugUtils.assertTrue(h != null);
		if (view != null) {
			float rot = getDegreesFromRadians(mAngle);
			RectF rect;

			rect = getRect();

			if (null != rect) {
				// Text widgets get zero padding and an explicit size from the rect. They are
				// placed by top-left margins inside a FrameLayout, and rotation is applied on
				// Honeycomb and later.
				if (view instanceof CustomTextView) { // Text Widget
					((CustomTextView)view).setPadding(0, 0, 0, 0);
					int wid = (int) rect.width();
					int hei = (int) rect.height();
					((CustomTextView) view).setSize(wid, hei);
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					lp.gravity = Gravity.TOP | Gravity.LEFT;
					lp.setMargins((int) rect.left, (int) rect.top, 0, 0);
					((View) view).setLayoutParams(lp);
					if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB)) {
						view.setRotate(rot);
					}
				} else if (view instanceof AnalogClock) {
					// The clock is forced square using the shorter side and anchored at the rect's
					// top-left. On a 300x200 rect it becomes 200x200 at the left edge.
					int side = (int)(rect.width() < rect.height() ? rect.width() : rect.height());
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							side, side);
					lp.gravity = Gravity.TOP | Gravity.LEFT;
					lp.setMargins((int) rect.left, (int) rect.top, 0, 0);
					((View) view).setLayoutParams(lp);
					if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.HONEYCOMB)) {
						view.setRotate(rot);
					}
					
				}
			}
			// Cleared whenever a view is given, even when rect is null or the view is neither
			// handled type.
			mSizeChanged = false;
			String.format("layoutView: view %s, canvas(%d,%d),rect:%s",
					mViewTag, h.canvasWidth, h.canvasHeight, rect);
		} else {
			String.format("layoutView: view %s is null", mViewTag);
		}
	}
	
	/**
	 * Switches the laid out view, taking over its tag, and lays it out.
	 */
	public void setView(RotateLayoutableWidget view) {
		if (view != null) {
			// The tag is replaced so later layoutView() calls without an argument look up this new
			// view. A text view's previous text size is reset before it is laid out.
			mViewTag = (String) ((View) view).getTag();
			String.format("setView:%s:%dx%d", mViewTag , ((View)view).getWidth(), ((View)view).getHeight());
			if (view instanceof CustomTextView) {
				((CustomTextView)view).resetPreTextSize();
			}
			layoutView(view);
		}
	}
}
