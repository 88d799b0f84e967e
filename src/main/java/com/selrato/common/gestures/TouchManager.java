package com.selrato.common.gestures;

import android.view.MotionEvent;

import com.selrato.common.math.Vector2D;

/**
 * Tracks up to maxPoints touches in slots indexed by pointer ID; a null slot means that ID is not
 * pressed. mPreviousPoints holds each slot's position from the event before.
 */
public class TouchManager {
	private final int maxPoints;
	protected final Vector2D[] mPoints;
	protected final Vector2D[] mPreviousPoints;

	public TouchManager(final int max) {
		maxPoints = max;
		mPoints = new Vector2D[maxPoints];
		mPreviousPoints = new Vector2D[maxPoints];
	}

	public TouchManager(final TouchManager other) {
		// Only the capacity is taken from the other manager; its touch points are not copied.
		this(other.maxPoints);
	}

	/**
	 * 指定IDのタッチポイントが有効な場合trueを返す
	 * @param id
	 * @return
	 */
	public boolean isPressed(final int id) {
		// An id outside 0..maxPoints-1 throws ArrayIndexOutOfBoundsException.
		return mPoints[id] != null;
	}

	/**
	 * 有効なタッチポイント数を返す
	 * @return
	 */
	public int getPressCount() {
		int count = 0;
		for (final Vector2D point : mPoints) {
			if (point != null) {
				count++;
			}
		}

		return count;
	}

	/**
	 * 1つ前のタッチイベントでそのポイントが存在している場合は移動ベクトルを返す
	 * 存在しない場合はゼロベクトルを返す
	 * @param id
	 * @return
	 */
	public Vector2D moveDelta(final int id) {
		Vector2D delta;
		if (isPressed(id)) {
			// With no previous sample the current point stands in, so the first move of a touch
			// gives a zero delta.
			final Vector2D prev = (mPreviousPoints[id] != null) ? mPreviousPoints[id] : mPoints[id];
			delta = Vector2D.subtract(mPoints[id], prev);
		} else {
			delta = new Vector2D(0, 0);
		}
		return delta;
	}

	/**
	 * 有効なタッチポイントの平均位置を返す
	 * @return
	 */
	public Vector2D getCenter() {
		int count = 0;
		final Vector2D result = new Vector2D(0.0f, 0.0f);
		for (final Vector2D point : mPoints) {
			if (point != null) {
				result.add(point);
				count++;
			}
		}
		return result.div(count);
	}

	public Vector2D getPreviousCenter() {
		int count = 0;
		final Vector2D result = new Vector2D(0.0f, 0.0f);
		final int num = getPressCount();
		// Returns null when points are pressed but the previous slot at index count-1 is empty, so
		// no center is computed from a partial history.
		if (0 < num && mPreviousPoints[num - 1] == null) return null;
		for (final Vector2D point : mPreviousPoints) {
			if (point != null) {
				result.add(point);
				count++;
			}
		}
		return result.div(count);
	}

	/**
	 * 指定IDのタッチポイントの座標を返す
	 * @param id
	 * @return 有効なタッチポイントが存在しない場合は新しいベクトルが返る
	 */
	public Vector2D getPoint(final int id) {
		return (mPoints[id] != null) ? mPoints[id] : new Vector2D();
	}

	public Vector2D getPreviousPoint(final int id) {
		return (mPreviousPoints[id] != null) ? mPreviousPoints[id] : new Vector2D();
	}

	/**
	 * 指定された2つのIDのポイント間のベクトルを返す
	 * 片方のポイントが無効の場合RuntimeExceptionが投げられる
	 * @param startId
	 * @param endId
	 * @return
	 */
	public Vector2D getVector(final int startId, final int endId) {
		return vectorBetween(mPoints[startId], mPoints[endId]);
	}

	/**
	 * Falls back to the current points when either previous point is missing; it still throws if a
	 * current point is null.
	 */
	public Vector2D getPreviousVector(final int startId, final int endId) {
		return (((mPreviousPoints[startId] != null) && (mPreviousPoints[endId] != null))
				? vectorBetween(mPreviousPoints[startId], mPreviousPoints[endId])
				: vectorBetween(mPoints[startId], mPoints[endId]));
	}

	/**
	 * タッチイベントの内容から指定された最大IDまでの座標位置を更新する
	 * @param event
	 */
	public void update(final MotionEvent event) {
		update(event, null);
	}

	/**
	 * タッチイベントの内容から指定された最大IDまでの座標位置を更新する
	 * ポインタが1つだけの場合、forcePoint を指定するとID 1の点として反映する
	 * @param event
	 * @param forcePoint
	 */
	public void update(final MotionEvent event, final Vector2D forcePoint) {
		final int actionNum = event.getAction() & MotionEvent.ACTION_MASK;
		if (actionNum == MotionEvent.ACTION_POINTER_UP
			|| actionNum == MotionEvent.ACTION_UP
			|| actionNum == MotionEvent.ACTION_CANCEL) {

			// The pointer index is taken from the action bits, and the slot of that pointer's id is
			// cleared; UP and CANCEL clear only that one slot here.
			final int pointerId = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
				>> MotionEvent.ACTION_POINTER_ID_SHIFT);
			if (pointerId < maxPoints) {
				mPoints[pointerId] = mPreviousPoints[pointerId] = null;
			}
		} else {
			for (int i = 0; i < maxPoints; i++) {
				if (i < event.getPointerCount()) {
					final int pointerId = event.getPointerId(i);
					if (pointerId < maxPoints) {
						updatePoint(pointerId, event.getX(i), event.getY(i));
					} else {
						String.format("i:%d, PointerId:%d, max:%d", i, pointerId, maxPoints);
					}
				} else if ((i == 1) && (forcePoint != null) && (event.getPointerCount() == 1)) {
					updatePoint(i, forcePoint.getX(), forcePoint.getY());
					new StringBuilder().append("forcePoint:").append(forcePoint).append(", cnt:").append(getPressCount());
				} else if (event.findPointerIndex(i) < 0) {
					// Slots past the event's pointer count are cleared on every non-up event, unless
					// a pointer of the event still has that id.
					mPoints[i] = mPreviousPoints[i] = null;
				}
			}
		}
	}

	private void updatePoint(final int pointerId, final float x, final float y) {
		final Vector2D point = new Vector2D(x, y);
		if (mPoints[pointerId] == null) {
			mPoints[pointerId] = point;
		} else {
			if (mPreviousPoints[pointerId] != null) {
				mPreviousPoints[pointerId].set(mPoints[pointerId]);
			} else {
				// The first history entry is seeded with the incoming position, not the stored
				// one.
				mPreviousPoints[pointerId] = new Vector2D(point);
			}
			// A move of 64 or more in one step counts for nothing: the point and the previous
			// point both go there, so it gives a zero delta and the next move starts from there.
			if (Vector2D.subtract(mPoints[pointerId], point).getLength() < 64) {
				mPoints[pointerId].set(point);
			} else {
				mPreviousPoints[pointerId].set(point);
				mPoints[pointerId].set(point);
			}
		}
	}

	public void clear() {
		new StringBuilder().append("clear TouchManager").append(" num:").append(this.maxPoints);
		for (int i =0; i < this.maxPoints; i++) {
			mPoints[i] = mPreviousPoints[i] = null;
		}

	}

	private static Vector2D vectorBetween(final Vector2D start, final Vector2D end) {
		if ((start == null) || (end == null)){
			throw(new RuntimeException("can't do this on nulls"));
		}
		return Vector2D.subtract(end, start);
	}

}
