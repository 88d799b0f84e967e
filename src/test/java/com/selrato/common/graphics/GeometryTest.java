/*
 * Runs with Robolectric's native graphics mode so that Bitmap, Path and Matrix compute real
 * results. It covers TouchManager's pointer tracking, LineClipper, RegularShape masks and key
 * points, TensionMover2D, and GraphicsUtil path sampling, clamping and matrix conversion, plus
 * MotionEventHelper.transformEvent. The event helpers build MotionEvents from flat x, y pairs.
 */
package com.selrato.common.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.selrato.common.gestures.TouchManager;
import com.selrato.common.math.TensionMover2D;
import com.selrato.common.math.Vector2D;
import com.selrato.common.ui.MotionEventHelper;
import com.selrato.common.util.GraphicsUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeometryTest {
	/**
	 * Pointers get ids 0, 1, 2 and so on in index order.
	 */
	private static MotionEvent event(int action, float... xy) {
		int[] ids = new int[xy.length / 2];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = i;
		}
		return event(action, ids, xy);
	}

	/** An event whose pointers, in index order, have the given ids. */
	private static MotionEvent event(int action, int[] ids, float... xy) {
		// There is one pointer per x, y pair; an odd trailing value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[i * 2];
			coords[i].y = xy[i * 2 + 1];
		}
		// Times, meta state, buttons, device, edge flags, source and flags are all 0, and the x
		// and y precision are both 1.
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static void assertVector(float x, float y, Vector2D v) {
		assertEquals(x, v.getX(), 0.001f);
		assertEquals(y, v.getY(), 0.001f);
	}

	@Test
	public void touchManagerFollowsDragPinchAndRotate() {
		TouchManager touch = new TouchManager(2);
		touch.update(event(MotionEvent.ACTION_DOWN, 10, 10));
		touch.update(event(MotionEvent.ACTION_MOVE, 15, 10));
		touch.update(event(MotionEvent.ACTION_MOVE, 20, 12));
		assertEquals(1, touch.getPressCount());
		// moveDelta is the change between the last two updates: (20,12) - (15,10) = (5,2).
		assertVector(5, 2, touch.moveDelta(0));

		// The pointer index 1 is packed into the action bits, so the second finger goes down at
		// (10,0).
		touch.update(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, 10, 0));
		touch.update(event(MotionEvent.ACTION_MOVE, 0, 0, 0, 10));
		touch.update(event(MotionEvent.ACTION_MOVE, 0, 0, -10, 0));
		assertEquals(2, touch.getPressCount());
		// The vector runs from pointer 0 to pointer 1: (-10,0) now, compared with (0,10) one
		// update earlier.
		Vector2D now = touch.getVector(0, 1), before = touch.getPreviousVector(0, 1);
		assertVector(-10, 0, now);
		assertVector(0, 10, before);
		// The center is the midpoint of (0,0) and (-10,0).
		assertVector(-5, 0, touch.getCenter());
		// the pair turned a quarter turn from +y towards -x
		assertEquals(Math.PI / 2, -Vector2D.getSignedAngleBetween(now, before), 0.001);

		// a jump of 64 or more moves nothing, and the moves after it count from there; lifting
		// pointer 1 frees its slot
		touch.update(event(MotionEvent.ACTION_MOVE, 100, 100, -10, 0));
		// The jump from (0,0) to (100,100) is about 141, so this move counts as nothing.
		assertVector(0, 0, touch.moveDelta(0));
		touch.update(event(MotionEvent.ACTION_MOVE, 110, 100, -10, 0));
		// Counted from (100,100), the move to (110,100) gives (10,0).
		assertVector(10, 0, touch.moveDelta(0));
		touch.update(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 0, -10, 0));
		assertEquals(1, touch.getPressCount());
		assertVector(0, 0, touch.moveDelta(1));
	}

	@Test
	public void touchManagerKeepsEachSlotByPointerIdAfterTheFirstFingerLifts() {
		TouchManager touch = new TouchManager(3);
		touch.update(event(MotionEvent.ACTION_DOWN, 0, 0));
		// ACTION_POINTER_UP with no index bits lifts index 0, which is pointer id 0.
		touch.update(event(MotionEvent.ACTION_MOVE, 0, 0, 10, 0, 20, 0));
		touch.update(event(MotionEvent.ACTION_POINTER_UP, 0, 0, 10, 0, 20, 0));
		// pointers 1 and 2 stay, at indexes 0 and 1
		touch.update(event(MotionEvent.ACTION_MOVE, new int[] { 1, 2 }, 12, 0, 22, 0));
		assertEquals(2, touch.getPressCount());
		// getPoint and isPressed take a pointer id, not an index.
		assertVector(22, 0, touch.getPoint(2));
		// pointer 2 lifts from index 1
		touch.update(event(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), new int[] { 1, 2 }, 12, 0, 22, 0));
		assertTrue(touch.isPressed(1));
		assertFalse(touch.isPressed(2));
	}

	@Test
	public void lineClipperCutsSegmentsAtTheEdges() {
		// The clip rectangle runs from (0,0) to (100,100).
		LineClipper clipper = new LineClipper(0, 0, 100, 100);
		// The horizontal line at y 50 from x -50 to 150 is cut to x 0..100.
		LineClipper.Clip across = clipper.clipLine(-50, 50, 150, 50, 0);
		assertArrayEquals(new float[] {0, 50, 100, 50}, new float[] {across.x0, across.y0, across.x1, across.y1}, 0.001f);
		// The line x + y = 10 enters through the left edge at (0,10) and leaves through the top
		// edge at (10,0).
		LineClipper.Clip corner = clipper.clipLine(-50, 60, 60, -50, 0);
		assertArrayEquals(new float[] {0, 10, 10, 0}, new float[] {corner.x0, corner.y0, corner.x1, corner.y1}, 0.001f);
		// The whole segment lies left of x 0, so there is no clip.
		assertNull(clipper.clipLine(-10, -10, -5, 200, 0));
		// A point 0.0005 outside still gives code 0, but one 0.01 outside sets both bits, so top
		// means y below 0.
		assertEquals(0, clipper.computeOutcode(100.0005f, -0.0005f));
		assertEquals(LineClipper.BIT_RIGHT | LineClipper.BIT_TOP, clipper.computeOutcode(100.01f, -0.01f));

		// a strip of two segments gives both clipped parts
		assertEquals(Arrays.asList(0f, 50f, 50f, 50f, 50f, 50f, 50f, 100f),
				clipper.clipStrip(new float[] {-50, 50, 50, 50, 50, 150}));
	}

	@Test
	public void shapesFillOnlyTheirOutline() {
		// Mask pixels are white inside the shape and fully transparent outside it.
		Bitmap triangle = RegularShape.getMaskImage(RegularShape.ShapeType.Triangle, 100, 100);
		assertEquals(Color.WHITE, triangle.getPixel(50, 40));
		assertEquals(0, Color.alpha(triangle.getPixel(50, 90))); // the base is at 3/4 of the height
		assertEquals(0, Color.alpha(triangle.getPixel(8, 8)));
		Bitmap star = RegularShape.getMaskImage(RegularShape.ShapeType.Star, 100, 100);
		assertEquals(Color.WHITE, star.getPixel(50, 50));
		assertEquals(0, Color.alpha(star.getPixel(20, 5)));

		RectF bounds = new RectF(10, 20, 40, 60);
		// The triangle's apex is at the top middle (25,20), and its base lies at 20 + 0.75 * 40 =
		// 50. An oval's key points are just left, top, right and bottom.
		assertArrayEquals(new float[] {25, 20, 40, 50, 10, 50},
				RegularShape.getKeyPoints(RegularShape.ShapeType.Triangle, bounds), 0.001f);
		assertArrayEquals(new float[] {10, 20, 30, 40},
				RegularShape.getKeyPoints(RegularShape.ShapeType.Oval, bounds), 0.001f);
		assertNull(RegularShape.getPath(RegularShape.ShapeType.None, bounds));
	}

	/**
	 * Makes n points 10 apart along the x axis, stored as x, y pairs.
	 */
	private static ArrayList<Float> line(int n) {
		ArrayList<Float> points = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			points.add(i * 10f);
			points.add(0f);
		}
		return points;
	}

	@Test
	public void tensionMoverDragsNeighboursLessWithDistance() {
		ArrayList<Float> points = line(20);
		// Point 10, at x 100, is dragged from y 0 to y 10. Its y value is at list index 21, and
		// true reports that points moved.
		assertTrue(TensionMover2D.movePointsWithTension(points, 10, new float[] {100, 0}, new float[] {100, 10}, false));
		assertEquals(10f, points.get(21), 0.001f);
		// each neighbour moves 0.7 of the drag along the normal of the line through its own neighbours
		assertEquals(6.261f, points.get(19), 0.001f);
		assertEquals(6.261f, points.get(23), 0.001f);
		// Points 9 and 11 also move along x, away from the dragged point: 90 goes to 86.869 and
		// 110 goes to 113.131.
		assertEquals(86.869f, points.get(18), 0.001f);
		assertEquals(113.131f, points.get(22), 0.001f);
		// The y values rise steadily from point 2 up to point 8.
		for (int i = 2; i < 8; i++) {
			assertTrue(points.get(i * 2 + 1) < points.get(i * 2 + 3));
		}
		assertEquals(0f, points.get(3), 0f); // point 1 is past the range of 8

		// on an open line the first point pulls nothing before it; a closed one wraps to the end
		ArrayList<Float> open = line(20), closed = line(20);
		TensionMover2D.movePointsWithTension(open, 0, new float[] {0, 0}, new float[] {0, 10}, false);
		TensionMover2D.movePointsWithTension(closed, 0, new float[] {0, 0}, new float[] {0, 10}, true);
		// List index 39 is the y of the last point, 19.
		assertEquals(0f, open.get(39), 0f);
		assertEquals(6.989f, closed.get(39), 0.001f);

		// too few points, or no change: only the point itself is set, and false is returned
		ArrayList<Float> few = line(5);
		assertTrue(!TensionMover2D.movePointsWithTension(few, 2, new float[] {20, 0}, new float[] {20, 5}, false));
		assertEquals(Arrays.asList(0f, 0f, 10f, 0f, 20f, 5f, 30f, 0f, 40f, 0f), few);
		assertTrue(!TensionMover2D.movePointsWithTension(points, 10, new float[] {100, 0}, new float[] {100, 10}, false));
	}

	@Test
	public void pathsSampleAtTheResolutionAndMatricesBecomeColumnMajor() {
		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(10.5f, 0);
		assertArrayEquals(new float[] {0, 0, 2, 0, 4, 0, 6, 0, 8, 0, 10, 0},
				GraphicsUtil.pathToArrayFloat(path, 2), 0.001f);
		// An empty path gives an empty array, and a resolution of 0 throws.
		assertEquals(0, GraphicsUtil.pathToArrayFloat(new Path(), 1).length);
		try {
			GraphicsUtil.pathToArrayFloat(path, 0);
			throw new AssertionError("no exception");
		} catch (IllegalArgumentException expected) {
		}
		// The int, float and long overloads of clamp are each checked once.
		assertEquals(3, GraphicsUtil.clamp(5, 0, 3));
		assertEquals(0f, GraphicsUtil.clamp(-1f, 0f, 3f), 0f);
		assertEquals(2L, GraphicsUtil.clamp(2L, 0L, 3L));

		Matrix m = new Matrix();
		m.setScale(2, 3);
		m.postTranslate(5, 7);
		float[] gl = GraphicsUtil.matrixToArray(m);
		// The result is a 4x4 column-major array: the scales sit at 0 and 5, the translation at 12
		// and 13, and 1 at 10 and 15.
		assertArrayEquals(new float[] {2, 3, 1, 5, 7, 1}, new float[] {gl[0], gl[5], gl[10], gl[12], gl[13], gl[15]}, 0f);

		// transformEvent maps a copy and leaves the event as it was
		MotionEvent down = event(MotionEvent.ACTION_DOWN, 10, 20);
		MotionEvent moved = MotionEventHelper.transformEvent(down, m);
		// 10 * 2 + 5 = 25 and 20 * 3 + 7 = 67.
		assertEquals(25f, moved.getX(), 0.001f);
		assertEquals(67f, moved.getY(), 0.001f);
		assertEquals(10f, down.getX(), 0f);
	}
}
