/*
 * Returns a new MotionEvent whose pointer positions and orientations are mapped through a Matrix,
 * leaving the input event unchanged; the caller owns the returned event. When ApiHelper reports
 * that MotionEvent.transform exists it copies and transforms. Otherwise it rebuilds the event by
 * hand from the source's fields with the mapped coordinates.
 */
package com.selrato.common.ui;

import android.annotation.TargetApi;
import android.graphics.Matrix;
import android.os.Build;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;

import com.selrato.common.ApiHelper;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public final class MotionEventHelper {
    private MotionEventHelper() {
    }

    public static MotionEvent transformEvent(
            MotionEvent event, android.graphics.Matrix m) {
        if (ApiHelper.HAS_MOTION_EVENT_TRANSFORM) {
            MotionEvent e = MotionEvent.obtain(event);
            e.transform(m);
            return e;
        } else {
            long downTime = event.getDownTime();
            long eventTime = event.getEventTime();
            int action = event.getAction();
            int pointerCount = event.getPointerCount();
            int[] pointerIds = new int[event.getPointerCount()];
            for (int i = 0; i < pointerIds.length; ++i) {
                pointerIds[i] = event.getPointerId(i);
            }

            PointerCoords[] pointerCoords = new PointerCoords[event.getPointerCount()];
            for (int i = 0; i < pointerCoords.length; ++i) {
                pointerCoords[i] = new PointerCoords();
                event.getPointerCoords(i, pointerCoords[i]);
            }

            int metaState = event.getMetaState();
            float xPrecision = event.getXPrecision();
            float yPrecision = event.getYPrecision();
            int deviceId = event.getDeviceId();
            int edgeFlags = event.getEdgeFlags();
            int source = event.getSource();
            int flags = event.getFlags();

            // Each pointer's x and y are interleaved for mapPoints, pointer i at 2i and 2i+1, so
            // three pointers give six floats.
            int rectCount = pointerCoords.length * 2;
            float[] rectPoints = new float[rectCount];

            for (int i = 0; i < pointerCount; ++i) {
                rectPoints[i * 2] = pointerCoords[i].x;
                rectPoints[i * 2 + 1] = pointerCoords[i].y;
            }

            m.mapPoints(rectPoints);

            for (int i = 0; i < pointerCount; ++i) {
                pointerCoords[i].x = rectPoints[i * 2];
                pointerCoords[i].y = rectPoints[i * 2 + 1];

                final PointerCoords pc = pointerCoords[i];
                final float orientation = pointerCoords[i].orientation;
                // Orientation is an angle in radians from vertical, turned into the unit vector
                // (sin, -cos) so that zero points up the screen where y grows downward; mapVectors
                // applies the matrix without its translation.
                final float u = (float) Math.sin(orientation);
                final float v = (float) -Math.cos(orientation);

                final float vec[] = {u, v};
                m.mapVectors(vec);

                // atan2(x, -y) undoes that encoding, then the angle is folded into -PI/2 to PI/2
                // since an axis is unchanged by a half turn. Example: a 180-degree rotation maps
                // angle 0 to (0, 1), atan2 gives PI, which folds back to 0.
                float angle = (float) Math.atan2(vec[0], -vec[1]);
                if (angle < -Math.PI / 2) {
                    angle += Math.PI;
                } else if (angle > +Math.PI / 2) {
                    angle -= Math.PI;
                }

                pc.orientation = angle;
            }

            return MotionEvent.obtain(
                    downTime, eventTime, action, pointerCount, pointerIds,
                    pointerCoords, metaState, xPrecision, yPrecision,
                    deviceId, edgeFlags, source, flags);
        }
    }
}
