/*
 * A mutable float vector. add, div and set change the receiver and return it so calls chain, while
 * subtract and getSignedAngleBetween build new results and leave their arguments alone.
 */
package com.selrato.common.math;

/**
 * A mutable 2D vector of floats. add, div and set change this vector and return it.
 */
public class Vector2D {
	private float x;
	private float y;

	public Vector2D() {
	}

	public Vector2D(final float x, final float y) {
		this.x = x;
		this.y = y;
	}

	public Vector2D(final Vector2D v) {
		this(v.x, v.y);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getLength() {
		// For example, (3, 4) gives 5.
		return (float) Math.sqrt(x * x + y * y);
	}

	public Vector2D set(final float x, final float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Vector2D set(final Vector2D other) {
		return set(other.x, other.y);
	}

	public Vector2D add(final Vector2D other) {
		x += other.x;
		y += other.y;
		return this;
	}

	public Vector2D div(final float value) {
		// Dividing by zero gives infinity or NaN, not an exception.
		x /= value;
		y /= value;
		return this;
	}

	/** Returns a new vector lhs - rhs. */
	public static Vector2D subtract(final Vector2D lhs, final Vector2D rhs) {
		return new Vector2D(lhs.x - rhs.x, lhs.y - rhs.y);
	}

	/**
	 * The angle in radians that turns a into b, in -PI..PI; positive is from +x towards +y.
	 */
	public static float getSignedAngleBetween(final Vector2D a, final Vector2D b) {
		// For example, a = (1, 0) and b = (0, 1) give π/2. For a at -3π/4 and b at 3π/4 the raw
		// difference 3π/2 wraps to -π/2.
		double angle = Math.atan2(b.y, b.x) - Math.atan2(a.y, a.x);
		if (angle > Math.PI) {
			angle -= 2 * Math.PI;
		} else if (angle < -Math.PI) {
			angle += 2 * Math.PI;
		}
		return (float) angle;
	}

	@Override
	public String toString() {
		return "Vector2D[" + x + ", " + y + "]";
	}
}
