/*
 * Clips line segments to an axis-aligned rectangle with the Cohen–Sutherland method. Each endpoint
 * gets a four-bit region code from computeOutcode, and clipLine keeps moving an outside endpoint
 * onto the edge its code names until both codes are zero or the two codes share a bit. clipStrip
 * runs this over each consecutive pair of points in a flat coordinate array. The rectangle must be
 * set by a constructor or setRect first, since the no-argument constructor leaves it all zero.
 */
package com.selrato.common.graphics;

import android.graphics.RectF;

import com.selrato.common.data.MyArrayList;

import java.util.ArrayList;

public class LineClipper {

    public static final float EPSILON = 0.001f;
	public static final int BIT_LEFT = 0x01;
	public static final int BIT_TOP = 0x02;
	public static final int BIT_RIGHT = 0x04;
	public static final int BIT_BOTTOM = 0x08;

	private float left, top, right, bottom;

	public LineClipper() {}

	public LineClipper(final float l, final float t, final float r, final float b) {
	    setRect(l, t, r, b);
	}

	public LineClipper(final RectF rect) {
        setRect(rect);
    }

	public void setRect(final float l, final float t, final float r, final float b) {
	    left = l;
	    top = t;
	    right = r;
        bottom = b;
	}

	public void setRect(final RectF rect) {
	    left = rect.left;
	    top = rect.top;
	    right = rect.right;
	    bottom = rect.bottom;
	}

	/**
	 * A point is outside only when it lies more than EPSILON beyond an edge, so points on the
	 * border code as 0. Left is tested before right and top before bottom, so at most one
	 * horizontal and one vertical bit are set; e.g. (-5, 200) against (0, 0, 100, 100) gives
	 * BIT_LEFT|BIT_BOTTOM = 0x09.
	 */
	public int computeOutcode(final float x, final float y) {
		return (((left - x) > EPSILON) ? BIT_LEFT
		        : (((x - right) > EPSILON) ? BIT_RIGHT : 0))
				| (((top - y) > EPSILON) ? BIT_TOP
				        : (((y - bottom) > EPSILON) ? BIT_BOTTOM : 0));
	}

	public MyArrayList<Float> clipStrip(final float[] pos) {
	    final MyArrayList<Float> ret = new MyArrayList<Float>();
	    // pos holds x,y pairs, and each step pairs the point at i with the next one. A six-float
	    // array gives two segments with index 0 and 2, and fewer than four floats gives an empty
	    // list; shared endpoints appear once per segment.
	    for (int i = 0, num = pos.length - 4; i <= num; i += 2) {
	        final Clip clip = clipLine(pos[i], pos[i + 1], pos[i + 2], pos[i + 3], i);
	        if (clip != null) {
	            ret.addAll(clip.toFloatArray());
	        }
	    }
	    return ret;
	}

	public Clip clipLine(float x0, float y0, float x1, float y1, final int index) {
	    int outcode0 = computeOutcode(x0, y0);
	    int outcode1 = computeOutcode(x1, y1);

	    for (; (outcode0 | outcode1) != 0;) {
	        // 両端が同じ側の領域外にある場合、線分は矩形と交わらない
	        if ((outcode0 & outcode1) != 0) {
	            return null;
	        }
	        final int outcodeOut = (outcode0 != 0) ? outcode0 : outcode1;
	        float x = -1, y = -1;
	        if ((outcodeOut & BIT_LEFT) != 0) {
	            x = left;
	            y = y0 + (((y1 - y0) * (left - x0)) / (x1 - x0));
	        } else if ((outcodeOut & BIT_RIGHT) != 0) {
	            x = right;
	            y = y0 + (((y1 - y0) * (right - x0)) / (x1 - x0));
	        } else if ((outcodeOut & BIT_BOTTOM) != 0) {
	            x = x0 + (((x1 - x0) * (bottom - y0)) / (y1 - y0));
	            y = bottom;
	        } else {
	            x = x0 + (((x1 - x0) * (top - y0)) / (y1 - y0));
	            y = top;
	        }
	        // Only the chosen endpoint is moved and recoded, so a point outside past a corner can
	        // take two passes, first onto one edge and then onto the other.
	        if (outcodeOut == outcode0) {
	            x0 = x;
	            y0 = y;
	            outcode0 = computeOutcode(x0, y0);
	        } else {
	            x1 = x;
	            y1 = y;
	            outcode1 = computeOutcode(x1, y1);
	        }
	    }
	    return new Clip(x0, y0, x1, y1, index);
	}

	public class Clip {
	    public final float x0, y0, x1, y1;
	    public final int index;

	    public Clip(final float startX, final float startY, final float endX, final float endY, final int id) {
	        x0 = startX;
	        y0 = startY;
	        x1 = endX;
	        y1 = endY;
	        index = id;
	    }

	    public ArrayList<Float> toFloatArray() {
            return new MyArrayList<Float>(new Float[] {
                    x0,
                    y0,
                    x1,
                    y1,
            });
	    }

	    @Override
	    public String toString() {
	        return String.format("(%d)[%f, %f]-[%f, %f]", index, x0, y0, x1, y1);
	    }
	}
}
