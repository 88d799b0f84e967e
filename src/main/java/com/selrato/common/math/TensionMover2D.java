/*
 * Bends a polyline or closed outline stored as a flat x,y float list by dragging one point to a
 * new position and pushing nearby points sideways, so the shape follows smoothly.
 * movePointsWithTension places the selected point first. It then walks outward step by step on
 * both sides, calling movePoint for each neighbour with a weight that falls off with the square of
 * the distance. movePoint builds the local tangent from the neighbour's adjacent points, gets its
 * normal from getNormal and shifts the neighbour along it, in place on the shared list. Its return
 * value tells the caller when an open path's end has been reached.
 */
package com.selrato.common.math;

import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;

import java.util.ArrayList;

/*
 * 点列の指定した点を移動させ、周囲の点を引っ張られるように追従させるクラス
 * Point2Dなどの2次元要素をfloat型で保持した配列に有効
 * header { {x0,y0}, {x1,y1}, ... ,{xi, yi} }
 * note:
 * x0 は点のx座標、y1は点のy座標、 などのようになる
 * 周囲の点は常に進行方向に対して法線方向へ変位する
 */
public class TensionMover2D {
	/**
	 * TAG labels every log message written by this class.
	 */
	@SuppressWarnings("unused")
	private static final String TAG =  TensionMover2D.class.getSimpleName();

	/**
	 * privateコンストラクタ
	 */
	private TensionMover2D() {
	}

	/**
	 * 指定した点を移動させる
	 * <br>始点と終点が繋がっているパスの場合は両端に移動中は別な処理が走る
	 * @param points 複数の点を持つ構造体
	 * @param index 移動させたい点のインデックス
	 * @param moveVector	点のオリジンに対しての動いた軌道
	 * @param originOffset	点のオリジンに対しての自分の端点の位置
	 * @param reduce 0から1の間で速度が落ちるための係数
	 * @param close 点が繋がっているとして処理する true:始めと終端が繋がる点配列
	 * @return 0通常の場合、1終端まで来た場合、-1始点まで来た場合
	 */
	private static int movePoint(final ArrayList<Float> points, int index
			, final float moveVector[], final float originOffset[], final float reduce, final boolean close) {
		// The initial -1 is returned unchanged when an open path is asked for a point before the
		// start, which ends the left-hand walk.
		int ret = -1;
		LogUtil.v(TAG, "movePoint at:" + index + ", points size:" + points.size() + ", reduce:" + reduce);
		float norm[] = null;
		if (close) {
			// On a closed path, indices beyond either end wrap round; with 10 points, index -1
			// becomes 9 and index 12 becomes 2.
			if (index < 0) {
				index += points.size() / 2;
			} else if (index >= (points.size() / 2)) {
				index = index % (points.size() / 2);
			}
			// Covers the start point and any index still negative after the single wrap above.
			if (index <= 0) {
				/* 始点の場合は終点の座標と次の座標で法線をつくる */
				int next;
				if (index + 1 >= 0) {
					next = (index + 1) * 2;
				} else {
					next = points.size() + (index + 1) * 2;
				}
				// The tangent is the next point minus the previous one, with the previous point
				// read from the end of the list, so the start is treated as a neighbour of the
				// last point.
				norm = getNormal(new float[] {
					points.get(next) - points.get((points.size() + (index - 1) * 2)), 
					points.get(next + 1) - points.get((points.size() + (index - 1) * 2 + 1))});
				LogUtil.v(TAG, "beginning norm:" + norm[0] + "," + norm[1]);
				/* 始点まで来た */
				ret = 0;
			} else if ((index * 2) >= (points.size() - 2)) {
				/* 終点の場合 */
				int prev = index - 1;
				if (prev >= (points.size() / 2)) {
					/* はみ出している場合 */
					prev = (prev * 2) % (points.size() / 2);
				} else {
					/* はみ出していない場合 */
					prev = prev * 2;
				}
				norm = getNormal(new float[] {
						points.get(prev) - points.get((index + 1) * 2 % (points.size() / 2)),
						points.get(prev + 1) - points.get((index + 1) * 2 % (points.size() / 2) + 1)});
				LogUtil.v(TAG, "end norm:" + norm[0] + "," + norm[1]);
				/* 終点まで来た */
				ret = 0;
			} else {
				/* 線上の点の場合 */
				norm = getNormal(new float[] {
						points.get((index + 1) * 2) - points.get((index - 1) * 2),
						points.get((index + 1) * 2 + 1) - points.get((index - 1) * 2 + 1)});
				LogUtil.v(TAG, "normal norm:" + norm[0] + "," + norm[1]);
				/* まだ範囲内にある */
				ret = 0;
			}
		} else {
			/* 指定ポイントが始点以前の場合 */
			if (index < 0) {
				return ret;		/* 何もせずに */
			}
			/* 指定ポイントが終点以降の場合 */
			if (index >= (points.size() / 2)) {
				// Past the end of an open path nothing moves and 1 stops the right-hand walk; the
				// end point itself also returns 1 after moving, using its last segment as the
				// tangent.
				return 1;	/* 何もせずに */
			}
			// The open start point takes its tangent from the last point to point 0 and returns -1
			// after moving, which stops the left-hand walk.
			if (index == 0) {
				/* 始点の場合は終点の座標と次の座標で法線をつくる */
				norm = getNormal(new float[] {points.get(0) - points.get(points.size() - 2), points.get(1) - points.get(points.size() - 1)});
				LogUtil.v(TAG, "beginning norm:" + norm[0] + "," + norm[1]);
				/* 始点まで来た */
				ret = -1;
			} else if ((index * 2) == (points.size() - 2)) {
				/* 終点の場合 */
				norm = getNormal(new float[] {points.get(points.size() - 2) - points.get(points.size() - 4), points.get(points.size() - 1) - points.get(points.size() - 3)});
				LogUtil.v(TAG, "end norm:" + norm[0] + "," + norm[1]);
				/* 終点まで来た */
				ret = 1;
			} else {
				/* 線上の点の場合 */
				norm = getNormal(new float[] {
						points.get((index + 1) * 2) - points.get((index - 1) * 2),
						points.get((index + 1) * 2 + 1) - points.get((index - 1) * 2 + 1)});
				LogUtil.v(TAG, "normal norm:" + norm[0] + "," + norm[1]);
				/* まだ範囲内にある */
				ret = 0;
			}
			LogUtil.v(TAG, "norm:" + norm[0] + "," + norm[1]);
		}
		/* 移動方向とオフセットと公正を考慮して座標を移動させる */
		if (norm[0] * moveVector[0] + norm[1] * moveVector[1] < 0) {
			/*反転させる */
			norm[0] *= -1;
			norm[1] *= -1;
		}
		/* 移動方向とオフセット方向から公正を移動させる */
		float distance = (float)Math.sqrt(originOffset[0] * originOffset[0]
				+ originOffset[1] * originOffset[1]);
		// The push is the drag vector projected onto the oldPoint-to-newPoint direction, scaled by
		// reduce and taken as a magnitude, while the normal flipped above sets the side. With
		// moveVector (3,4), originOffset (3,4) and reduce 0.7: distance 5, (9+16)/5 = 5, times 0.7
		// gives 3.5.
		float offset = (moveVector[0] * originOffset[0] / distance
				+ moveVector[1] * originOffset[1] / distance) * reduce;
		offset = Math.abs(offset);
		points.set(index * 2, points.get(index * 2) + norm[0] * offset);
		points.set(index * 2 + 1, points.get(index * 2 + 1) + norm[1] * offset);
		return ret;
	}

	/**
	 * 指定した方向に向けて順に移動させる
	 * <br>始点と終点が繋がっているパスの場合は両端に移動中は別な処理が走る
	 * @param points 始点・制御点・終点の値構成された配列
	 * @param index 移動させたい点のインデックス
	 * @param oldPoint 移動させたい点の古い座標([0]:x, [1]:y)
	 * @param newPoint 移動させたい点の新しい座標([0]:x, [1]:y)
	 * @param isCircle 閉じた図形の場合はtrue、閉じていない場合はfalseを指定
	 */
	public static boolean movePointsWithTension(final ArrayList<Float> points, final int index, final float oldPoint[], final float newPoint[]
			, boolean isCircle) {
		// False is returned with nothing changed when the selected point already sits at newPoint.
		if (points.get(index * 2) == newPoint[0] && points.get(index * 2 + 1) == newPoint[1]) {
			/* 変化が無い場合は何もしない */
			return false;
		}
		// Under 17 floats, which is eight points or fewer in an even-length list, the point is
		// placed directly with no tension on its neighbours.
		if (points.size() < 17) {
			/* 点が少なすぎる場合 */
			points.set(index * 2, newPoint[0]);
			points.set(index * 2 + 1, newPoint[1]);
			LogUtil.v(TAG, "Points too few:" + points.size());
			return false;
		}
		final int range;
		// range is the number of steps taken on each side: (size-1)/2 for small lists (size 20
		// gives 9), otherwise (size-1)/8 but at least 8 (size 100 gives 12, size 40 gives 8).
		if (points.size() < 33) {
			range = (points.size() - 1) / 2;
		} else {
			range = (points.size() - 1) / 8 >= 8 ? ((points.size() - 1) / 8) : 8;
		}
		/* 指定した点以外の移動量を算出する */
		final float selectedPoint[] = {points.get(index * 2), points.get(index * 2 + 1)};
		// moveVector must be read before the stored point is overwritten below.
		final float moveVector[] = {newPoint[0] - selectedPoint[0], newPoint[1] - selectedPoint[1]};
		final float originOffset[] = {newPoint[0] - oldPoint[0], newPoint[1] - oldPoint[1]};
		points.set(index * 2, newPoint[0]);
		points.set(index * 2 + 1, newPoint[1]);
		int feed = 0;	/* 処理した回数(インデックスからのオフセットはfeed + 1) */
		boolean isLeft = true;		/* 左方向を処理するかどうか */
		boolean isRight = true;		/* 右方向を処理するかどうか */
		/* 始点・制御点・終点の位置から移動量を決めて移動させる */
		LogUtil.v(TAG, "process range:" + range + " from:" + index);
		// On an open path, an out-of-range index disables the walk on that side.
		if (!isCircle) {
			/* 指定ポイントが始点以前の場合 */
			if (index < 0) {
				isLeft = false;
			}
			/* 指定ポイントが終点以降の場合 */
			if (index >= (points.size() / 2)) {
				isRight = false;
			}
		}
		/* 指定した点から左右にポイントを移動させる */
		while (isLeft || isRight) {
			/* 力の減衰率計算 0-1(つまり1は最大)  */
			final float reduce = 0.7f * (1 - (float)feed * feed / range / range);
			/* 減衰率が0.05未満になったらそれ以上離れた点は移動させない */
			if (reduce < 0.05f) {
				// Weight starts at 0.7 and drops with the square of the step; with range 9, step 3
				// gives 0.7*(1-9/81) ≈ 0.62. For large ranges it falls under 0.05 before the step
				// limit: with range 30, step 29 gives about 0.046.
				break;
			}
			if (isLeft) {
				// The left walk continues while movePoint returns 0 or more, so an open start (-1)
				// stops it; closed paths always get 0 back and wrap round until the limits end the
				// loop.
				isLeft = (movePoint(points, index - (feed + 1), moveVector, originOffset, reduce, isCircle) >= 0 ? true : false);
			}
			if (isRight) {
				// The right walk stops on 1, which marks the open path's end.
				isRight = (movePoint(points, index + (feed + 1), moveVector, originOffset, reduce, isCircle) <= 0 ? true : false);
			}
			feed++;
			if (feed >= range) {
				break;
			}
		}
		return true;
	}

	/**
	 * ベクタに対して法線を計算して返す
	 * @param globalVec 方向ベクトル
	 * @return globalVecに対して法線方向のベクトル
	 */
	private static float[] getNormal(final float[] globalVec) {
		float normVec[] = new float[] {0, 0};
		// When y is usable, the normal is (1, -x/y) scaled to unit length; direction (1,1) gives
		// about (0.707, -0.707).
		if (Math.abs(globalVec[1]) > 0.0001) {
			/* 値が取れる場合 */
			normVec[1] = -globalVec[0] / globalVec[1];
			double length = Math.sqrt(normVec[1] * normVec[1] + 1);
			normVec[0] = (float)(1 / length);
			normVec[1] = (float)(normVec[1] / length);
		} else if (Math.abs(globalVec[0]) > 0.0001){
			normVec[0] = - globalVec[1] / globalVec[0];
			double length = Math.sqrt(normVec[0] * normVec[0] + 1);
			normVec[1] = (float)(1 / length);
			normVec[0] = (float)(normVec[0] / length);
		}
		try {
			// The perpendicularity check only logs: if it throws AssertionError, a warning is
			// written and the same vector is still returned.
			MyDebugUtils.assertTrue(Math.abs(globalVec[0] * normVec[0] + globalVec[1] * normVec[1]) < .01);
		} catch (final AssertionError e) {
			LogUtil.w(TAG, "getNorm:", e);
			return normVec;
		}
		LogUtil.v(TAG, "getNorm:" + normVec[0] + "," + normVec[1]);
		return normVec;
	}


}
