/*
 * Builds Android Paths, key-point arrays and white mask bitmaps for a small set of shapes sized to
 * a width and height or to a rectangle. Oval and rectangle use Path's built-in figures. Triangle,
 * star and heart come from polygons in unit coordinates (0..1 on each axis) that are scaled by
 * width and height. Each polygon class's getInstance stores its points in the static
 * ShapeBase.points, which toPath and toKeyPoints then read, so getInstance must run right before
 * either call, as getPath and getKeyPoints do.
 */
package com.selrato.common.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.selrato.common.data.MyArrayList;

public class RegularShape {

	public enum ShapeType {
		None,
		Oval,
		Triangle,
		Rectangle,
		Star,
		Pentagram,
		Heart,
	}

	/**
	 * The shape is built at the origin with the rectangle's size and then shifted by its left and
	 * top; for None the null path is returned unchanged.
	 */
	public static Path getPath(final ShapeType type, final RectF bounds) {
		final Path path = getPath(type, bounds.width(), bounds.height());
		if (path != null) {
			path.offset(bounds.left, bounds.top);
		}

		return path;
	}

	public static Path getPath(final ShapeType type, final float width, final float height) {
		Path path;
		switch (type) {
		case Triangle:
			path = TriangleShape.getInstance().toPath(width, height);
			break;

		// Pentagram and Star share one polygon, so they draw the same figure.
		case Pentagram:
		case Star:
			path = StarShape.getInstance().toPath(width, height);
			break;

		case Heart:
			path = HeartShape.getInstance().toPath(width, height);
			break;

		case Oval:
			path = new Path();
			path.addOval(new RectF(0, 0, width, height), Path.Direction.CCW);
			break;

		case Rectangle:
			path = new Path();
			path.addRect(new RectF(0, 0, width, height), Path.Direction.CCW);
			break;

		case None:
		default:
			path = null;
			break;
		}

		return path;
	}

	/**
	 * 指定範囲内のタイプに応じた形状のキーポイントを返す
	 * @param bounds
	 * @return
	 */
	public static float[] getKeyPoints(final ShapeType type, final RectF bounds) {
		float[] ret;
		switch (type) {
		case Triangle:
			ret = TriangleShape.getInstance().toKeyPoints(bounds).toFloatArray();
			break;

		case Pentagram:
		case Star:
			ret = StarShape.getInstance().toKeyPoints(bounds).toFloatArray();
			break;

		case Heart:
			ret = HeartShape.getInstance().toKeyPoints(bounds).toFloatArray();
			break;

		// These two types return left, top, width and height rather than coordinate pairs, so
		// callers must tell the layouts apart by type.
		case Rectangle:
		case Oval:
			ret = new float[] {
				bounds.left, bounds.top, bounds.width(), bounds.height()
			};
			break;

		case None:
		default:
			ret = null;
			break;
		}
		return ret;
	}

	public static void draw(final Canvas canvas, final ShapeType type, final RectF bounds, final Paint paint) {
		final Path path = getPath(type, bounds);
		if (path != null) {
			new StringBuilder().append("draw shape:").append(type);
			canvas.drawPath(path, paint);
		}
	}

	/**
	 * 形状から単色のマスク画像を作成する
	 * 便宜的に白色で生成されるので表示時にはカラーフィルタ等で色を指定する
	 * @param type
	 * @param width
	 * @param height
	 * @return
	 */
	public static Bitmap getMaskImage(final ShapeType type, final int width, final int height) {
		// For None nothing is drawn, so the new ARGB_8888 bitmap stays fully transparent.
		final Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bmp);
		final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.WHITE);
		final RectF bounds = new RectF(0, 0, width, height);
		draw(canvas, type, bounds, paint);

		return bmp;
	}

	/**
	 * 形状関連各クラスのベース
	 */
	static abstract class ShapeBase {
		/**
		 * 現在選択されている形状の頂点座標。時計回り。
		 * 各形状クラスのgetInstance()で設定される
		 */
		static MyArrayList<PointF> points;

		/**
		 * 指定サイズいっぱいで形状のパスを生成して返す
		 * @param width
		 * @param height
		 * @return
		 */
		final static Path toPath(final float width, final float height) {
			final Path ret = new Path();
			// The path starts at the first vertex and the loop then draws to every point, the
			// first included. Each polygon ends with a copy of its first point, so close() adds no
			// extra edge.
			ret.moveTo(points.get(0).x * width, points.get(0).y * height);
			for (final PointF pt : points) {
				ret.lineTo(pt.x * width, pt.y * height);
			}
			ret.close();
			return ret;
		}

		/**
		 * 指定範囲内のキーポイントを返す
		 * @param bounds
		 * @return
		 */
		final MyArrayList<Float> toKeyPoints(final RectF bounds) {
			final MyArrayList<Float> ret = new MyArrayList<>();
			final float width = bounds.width();
			final float height = bounds.height();
			// map is used only for its side effect of appending x and then y for each vertex. For
			// example, the triangle in (0, 0, 100, 100) gives 50,0, 100,75, 0,75.
			points.map(new MyArrayList.Op() {

				@Override
				public Object Do(final Object in) {
					final PointF pt = (PointF)in;

					ret.add(Float.valueOf(pt.x * width + bounds.left));
					ret.add(Float.valueOf(pt.y * height + bounds.top));

					return pt;
				}
			});

			return ret;
		}
	}

	/**
	 * 三角形の形状クラス
	 */
	final static class TriangleShape extends ShapeBase {
		final static TriangleShape INSTANCE = new TriangleShape();
		/**
		 * The base lies at 0.75 of the height, so the triangle leaves the bottom quarter of its
		 * bounds empty.
		 */
		static MyArrayList<PointF> shapePoints = new MyArrayList<>(new PointF[] {
				new PointF(0.5f, 0.0f),
				new PointF(1.0f, 0.75f),
				new PointF(0.0f, 0.75f)
		});

		private TriangleShape() {}

		static TriangleShape getInstance() {
			points = shapePoints;
			return INSTANCE;
		}
	}

	/**
	 * 星形（五芒星形）の形状クラス
	 */
	final static class StarShape extends ShapeBase {
		final static StarShape INSTANCE = new StarShape();
		static MyArrayList<PointF> shapePoints;
		static {
			final double step = Math.PI * 2.0 / 5.0;
			// The vertices lie on a circle of radius 0.5 about (0.5, 0.5) and are visited 144°
			// apart: top, lower right (about 0.79, 0.90), upper left (0.02, 0.35), upper right
			// (0.98, 0.35), lower left (0.21, 0.90), then top again. This traces the crossing
			// lines of a pentagram whose lowest y is about 0.905.
			shapePoints = new MyArrayList<>(
				// 上が始点の五芒星
				new PointF[] {
					new PointF(0.5f, 0),
					new PointF((float)(0.5 + Math.sin(step * 2) * 0.5), (float)(0.5 - Math.cos(step * 2) * 0.5)),
					new PointF((float)(0.5 - Math.sin(step) * 0.5), (float)(0.5 - Math.cos(step) * 0.5)),
					new PointF((float)(0.5 + Math.sin(step) * 0.5), (float)(0.5 - Math.cos(step) * 0.5)),
					new PointF((float)(0.5 - Math.sin(step * 2) * 0.5), (float)(0.5 - Math.cos(step * 2) * 0.5)),
					new PointF(0.5f, 0)
				}
			);

			new StringBuilder().append("init:").append(shapePoints.toString());
		}

		private StarShape() {}

		static StarShape getInstance() {
			points = shapePoints;
			return INSTANCE;
		}

	}

	/**
	 * ハートの形状クラス
	 */
	final static class HeartShape extends ShapeBase {
		final static HeartShape INSTANCE = new HeartShape();
		static MyArrayList<PointF> shapePoints;
		static {
			shapePoints = new MyArrayList<>();

			// The upper curve is sampled from left to right and the lower curve from right to
			// left, in steps of 0.01, so the points run around the outline in one direction. The
			// first point is then appended again to close it.
			for (double x = -1.0; x <= 1.0f; x += 0.01) {
				shapePoints.add(heartPoint(x, true));
			}
			for (double x = 1.0; -1.0 <= x; x -= 0.01) {
				shapePoints.add(heartPoint(x, false));
			}
			shapePoints.add(shapePoints.get(0));
		}

		private HeartShape() {}
		static HeartShape getInstance() {
			points = shapePoints;
			return INSTANCE;
		}

		private static PointF heartPoint(final double x, final boolean upperSide) {
			final double rawy;
			// At x = 0 the upper value is 1 and the lower value is -1, which map to y 0.2 and 1.0.
			// The upper curve peaks near 1.5 for |x| around 0.6, which maps to about 0.
			rawy = upperSide
					? Math.pow(x * x, 1.0 / 3.0) + Math.sqrt(1.0 - x * x) // 上側
					: Math.pow(x * x, 1.0 / 3.0) - Math.sqrt(1.0 - x * x); // 下側
			// (-1 -> 1)を(0 -> 1)の範囲に調整、y軸は逆転させる
			return new PointF((float)((x + 1.0) / 2.0), (float)((1.5 - rawy) / 2.5));
		}
	}

}
