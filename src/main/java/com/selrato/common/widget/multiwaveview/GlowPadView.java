/*
 * Custom View that draws a gray ring with one coloured circle per label and a handle at the
 * centre, all sized from the smaller side of the view. A touch that starts on the handle grabs it,
 * and each move puts the handle under the finger and marks the target circle it lies in. Releasing
 * over a target calls the listener with that target's index. Geometry is recomputed from the
 * current size on every call, so nothing needs updating on resize.
 */
package com.selrato.common.widget.multiwaveview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round pad: drag the handle from the centre onto one of the targets on the ring around it to
 * trigger that target. Targets are labelled circles, the first on the left, the rest following
 * round the ring.
 */
public class GlowPadView extends View {

	public interface OnTriggerListener {
		void onTrigger(View v, int target);
	}

	/**
	 * Targets take these colours in turn, wrapping after the fourth.
	 */
	private static final int[] TARGET_COLORS = { 0xff1565c0, 0xffc62828, 0xff2e7d32, 0xff6a1b9a };

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private CharSequence[] mTargets = new CharSequence[0];
	private OnTriggerListener mListener;
	private boolean mGrabbed;
	/**
	 * Index of the target under the dragged handle, or -1 when there is none.
	 */
	private int mActiveTarget = -1;
	private float mHandleX;
	private float mHandleY;

	public GlowPadView(Context context) {
		this(context, null);
	}

	public GlowPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setFakeBoldText(true);
	}

	public void setOnTriggerListener(OnTriggerListener listener) {
		mListener = listener;
	}

	/** Sets one target a label. */
	public void setTargets(CharSequence... labels) {
		// The array is kept as given; its length sets the spacing round the ring.
		mTargets = labels;
		invalidate();
	}

	private float centerX() {
		return getWidth() / 2f;
	}

	private float centerY() {
		return getHeight() / 2f;
	}

	/**
	 * Example: a 400 x 600 view gives a ring radius of 152 and a target radius of 44.
	 */
	private float ringRadius() {
		return Math.min(getWidth(), getHeight()) * 0.38f;
	}

	private float dotRadius() {
		return Math.min(getWidth(), getHeight()) * 0.11f;
	}

	/**
	 * Angle in radians, counter-clockwise from the right, starting at pi so that target 0 sits on
	 * the left. Example: with four targets, target 1 is at 3pi/2 and, because screen y grows
	 * downward, lands at the bottom; target 2 is then on the right and target 3 at the top.
	 */
	private double targetAngle(int target) {
		return Math.PI + 2 * Math.PI * target / mTargets.length;
	}

	/** @return the centre x of a target */
	public float getTargetX(int target) {
		return centerX() + ringRadius() * (float) Math.cos(targetAngle(target));
	}

	/** @return the centre y of a target */
	public float getTargetY(int target) {
		// Subtracted because screen y grows downward while sin grows upward.
		return centerY() - ringRadius() * (float) Math.sin(targetAngle(target));
	}

	private int targetAt(float x, float y) {
		for (int i = 0; i < mTargets.length; i++) {
			// The first target whose circle holds the point wins, so overlapping circles favour
			// the lower index.
			if (Math.hypot(x - getTargetX(i), y - getTargetY(i)) <= dotRadius()) {
				return i;
			}
		}
		return -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float dot = dotRadius();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(dot / 8);
		mPaint.setColor(Color.GRAY);
		canvas.drawCircle(centerX(), centerY(), ringRadius(), mPaint);
		mPaint.setTextSize(dot / 2.5f);
		for (int i = 0; i < mTargets.length; i++) {
			float x = getTargetX(i);
			float y = getTargetY(i);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(TARGET_COLORS[i % TARGET_COLORS.length]);
			canvas.drawCircle(x, y, dot, mPaint);
			if (i == mActiveTarget) {
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setColor(Color.WHITE);
				canvas.drawCircle(x, y, dot, mPaint);
				mPaint.setStyle(Paint.Style.FILL);
			}
			mPaint.setColor(Color.WHITE);
			// ascent is negative, so shifting by half of ascent plus descent centres the text
			// vertically on y.
			canvas.drawText(mTargets[i].toString(), x, y - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
		}
		float handleX = mGrabbed ? mHandleX : centerX();
		float handleY = mGrabbed ? mHandleY : centerY();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mGrabbed ? Color.WHITE : Color.LTGRAY);
		canvas.drawCircle(handleX, handleY, dot * 0.8f, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.DKGRAY);
		canvas.drawCircle(handleX, handleY, dot * 0.8f, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Only a touch within one target radius of the centre grabs the handle; returning
				// false leaves the rest of the gesture to other views.
				if (Math.hypot(x - centerX(), y - centerY()) > dotRadius()) {
					return false;
				}
				mGrabbed = true;
				moveHandle(x, y);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (mGrabbed) {
					moveHandle(x, y);
				}
				return mGrabbed;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!mGrabbed) {
					return false;
				}
				// The release point is applied first, so the target is the one under the finger
				// when it lifts.
				moveHandle(x, y);
				// A cancelled gesture never triggers a target.
				int target = event.getActionMasked() == MotionEvent.ACTION_UP ? mActiveTarget : -1;
				mGrabbed = false;
				mActiveTarget = -1;
				invalidate();
				// State is reset and a redraw requested before the listener runs, so the pad is
				// already back at rest when the listener reacts.
				if (mListener != null && target >= 0) {
					mListener.onTrigger(this, target);
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	private void moveHandle(float x, float y) {
		mHandleX = x;
		mHandleY = y;
		mActiveTarget = targetAt(x, y);
		invalidate();
	}
}
