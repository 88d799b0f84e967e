/*
 * Geometry helpers for drawing: a one-time warning when work runs on a recorded render thread,
 * conversion of an android Matrix to a 16-float array, sampling a Path into coordinate arrays, and
 * clamping. setRenderThread must be called on the render thread before assertNotInRenderThread can
 * detect it. Until then the stored thread is null and no call matches.
 */
package com.selrato.common.util;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PathMeasure;

import com.selrato.common.data.MyArrayList;

public class GraphicsUtil {
	/**
	 * Set after the first warning, so later checks stay silent however often they match.
	 */
	private static volatile boolean renderThreadWarned;
	private static volatile Thread renderThread;

	public static void setRenderThread() {
		renderThread = Thread.currentThread();
	}

	public static void assertNotInRenderThread() {
		if (!renderThreadWarned && Thread.currentThread() == renderThread) {
			renderThreadWarned = true;
			LogUtil.w("GraphicsUtil", "", new Throwable("Should not do this in render thread"));
		}
	}

	//--------------------------------------------------------------------------------
	/** Matrixをglとかのためにfloat[16]へ変換 */
	public static float[] matrixToArray(final Matrix m) {
		// Builds a column-major 4x4 matrix as OpenGL expects, where indices 0-3 are the first
		// column. The 2D transform fills the x and y rows, z passes through unchanged, and
		// MPERSP_2 goes to the bottom-right. MPERSP_0 and MPERSP_1 are not carried over, so only
		// affine matrices convert exactly.
		final float[] result = new float[16];
		final float[] tmp = new float[9];
		m.getValues(tmp);
		result[0] = tmp[Matrix.MSCALE_X]; result[4] = tmp[Matrix.MSKEW_X]; result[8] = 0; result[12] = tmp[Matrix.MTRANS_X];
		result[1] = tmp[Matrix.MSKEW_Y]; result[5] = tmp[Matrix.MSCALE_Y]; result[9] = 0; result[13] = tmp[Matrix.MTRANS_Y];
		result[2] = 0; result[6] = 0; result[10] = 1; result[14] = 0;
		result[3] = 0; result[ 7] = 0; result[11] = 0; result[15] = tmp[Matrix.MPERSP_2];

		return result;
	}

	//--------------------------------------------------------------------------------
	/**
	 * pathの前処理としでPathMeasureを使って指定した分解能でfloat配列に変換する
	 * @param path
	 * @param resolution
	 * @return
	 */
	public static float[] pathToArrayFloat(final Path path, final float resolution) {
		return pathToArrayFloat(path, resolution, false);
	}

	/**
	 * pathの前処理としでPathMeasureを使って指定した分解能でfloat配列に変換する
	 * @param path
	 * @param resolution
	 * @param forceClosed
	 * @return
	 */
	public static float[] pathToArrayFloat(final Path path, final float resolution, final boolean forceClosed) {
		if (resolution <= 0)
			throw new IllegalArgumentException("Precision must be positive");
		// PathMeasure measures the path's first contour only; forceClosed adds the closing segment
		// to its length.
		final PathMeasure measure = new PathMeasure(path, forceClosed);
		final float[] points = new float[2];
		// Samples every resolution units from 0 up to the last multiple not past the end, so the
		// end point is included only when the length is an exact multiple. Example: length 10.5
		// and resolution 2 give a count of 5 and distances 0, 2, 4, 6, 8, 10, which is 12 floats.
		final int length = (int)(measure.getLength() / resolution);
		final MyArrayList result = new MyArrayList(2 * (length + 1));
		for (int i = 0; i <= length; i++) {
			float distance = i * resolution;
			// Positions getPosTan cannot supply are skipped, so an empty path yields an empty
			// array.
			if (measure.getPosTan(distance, points, null)) {
				result.add(points[0]);
				result.add(points[1]);
			}
		}
		return result.toFloatArray();
	}

	public static int[] pathToArrayInt(final Path path, final float resolution) {
		return pathToArrayInt(path, resolution, false);
	}

	public static int[] pathToArrayInt(final Path path, final float resolution, final boolean forceClosed) {
		if (resolution <= 0)
			throw new IllegalArgumentException("Precision must be positive");
		final PathMeasure measure = new PathMeasure(path, forceClosed);
		final float[] points = new float[2];
		final int length = (int)(measure.getLength() / resolution);
		final MyArrayList result = new MyArrayList(2 * (length + 1));
		float distance;
		for (int i = 0; i <= length; i++) {
			distance = i * resolution;
			// Each sample is added whatever getPosTan returns; coordinates are truncated toward
			// zero, so -0.7 becomes 0.
			measure.getPosTan(distance, points, null);
			result.add((int)points[0]);
			result.add((int)points[1]);
		}
		Thread.dumpStack();
		return result.toIntArray();
	}

	public static short[] pathToArrayShort(final Path path, final float resolution) {
		return pathToArrayShort(path, resolution, false);
	}

	public static short[] pathToArrayShort(final Path path, final float resolution, final boolean forceClosed) {
		if (resolution <= 0)
			throw new IllegalArgumentException("Precision must be positive");
		final PathMeasure measure = new PathMeasure(path, forceClosed);
		final float[] points = new float[2];
		final int length = (int)(measure.getLength() / resolution);
		final MyArrayList result = new MyArrayList(2 * (length + 1));
		float distance;
		for (int i = 0; i <= length; i++) {
			distance = i * resolution;
			measure.getPosTan(distance, points, null);
			// The short cast keeps only the low 16 bits of the truncated value, so coordinates
			// outside -32768..32767 wrap.
			result.add((short)points[0]);
			result.add((short)points[1]);
		}
		Thread.dumpStack();
		return result.toShortArray();
	}

	public static int clamp(final int value, final int low, final int high) {
		// The upper bound is tested first, so with low above high the result depends on value: 7
		// with low 10 and high 5 gives 5, and 3 gives 10.
		return (value > high) ? high : (value < low ? low : value);
	}

	public static float clamp(final float value, final float low, final float high) {
		return (value > high) ? high : (value < low ? low : value);
	}

	public static long clamp(final long value, final long low, final long high) {
		return (value > high) ? high : (value < low ? low : value);
	}
}
