/*
 * Turns raw touch events into a pinch-zoom gesture. A small state machine in handleTouch tracks
 * the distance between pointers 0 and 1 and reports it to the listener three ways: once at the
 * start, on each move, and once when the second finger lifts. Each report after the start carries
 * the ratio of the current distance to the starting one. The constructor probes MotionEvent by
 * reflection, and handleTouch does nothing while that probe has failed.
 */
package com.sollafen.maplibrary.mapview;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * Detects two-finger pinch gestures and reports them to a {@link ZoomListener}.
 */
public class PinchZoomDetector {
    private static final String TAG = "PinchZoomDetector";

    /**
     * Set by initReflection. While false, handleTouch returns false at once and leaves the gesture
     * state untouched.
     */
    private boolean available = false;

    protected final Context context;

    private final ZoomListener listener;

    // Gesture control
    private float startSpan = 0;
    private PointF midpoint = new PointF();
    /**
     * 0 is idle, 1 is a pinch in progress after a second pointer went down, and 2 means the second
     * pointer has lifted and the last finger's up is awaited.
     */
    private int gestureState = 0;

    protected Method pointerCountMethod;
    protected Method pointerIdMethod;
    protected Method xMethod;
    protected Method yMethod;


    public PinchZoomDetector(Context context, ZoomListener listener) {
        this.context = context;
        this.listener = listener;

        initReflection();
    }

    /**
     * If any lookup throws, for example NoSuchMethodException from getMethod, the detector stays
     * unavailable for its whole lifetime.
     */
    private void initReflection() {
        try {
            pointerCountMethod = MotionEvent.class.getMethod("getPointerCount");
            pointerIdMethod = MotionEvent.class.getMethod("getPointerId", int.class);
            xMethod = MotionEvent.class.getMethod("getX", int.class);
            yMethod = MotionEvent.class.getMethod("getY", int.class);
            available = true;
        } catch (final Exception ex) {
            available = false;
        }
    }

    /**
     * Writes into the caller's PointF so the shared midpoint field is reused. It reads pointer
     * indices 0 and 1, so the event must carry at least two pointers.
     */
    private void computeMidpoint(final PointF midpoint, final MotionEvent event) {
        final float x = (event.getX(0) + event.getX(1)) / 2;
        final float y = (event.getY(0) + event.getY(1)) / 2;
        midpoint.set(x, y);
    }

    /**
     * Euclidean distance between pointers 0 and 1. For example, points (0,0) and (30,40) give 50.
     */
    private float spanOf(final MotionEvent event) {
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);
        float span = (float) Math.sqrt(x * x + y * y);
        return span;
    }


    /**
     * Returns true while a gesture is active (state 1 or 2) and for the ACTION_UP that closes it,
     * so the caller can consume every event of the pinch.
     */
    public boolean handleTouch(final MotionEvent event) {
        if (!isAvailable()) return false;

        // The mask strips the pointer index from the action.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        try {
            if (gestureState == 0 && action == MotionEvent.ACTION_POINTER_DOWN) {
                startSpan = spanOf(event);
                // A span of 10 or less is ignored and the state stays 0, so the next pointer-down
                // tries again. It also keeps startSpan well above zero for the divisions below.
                if (startSpan > 10) {
                    computeMidpoint(midpoint, event);
                    listener.onZoomStart(startSpan, midpoint);
                    gestureState = 1;
                }
            } else if (gestureState == 1 && action == MotionEvent.ACTION_POINTER_UP) {
                final float cSpan = spanOf(event);
                // The factor is the current span over the starting span. A start of 100 and an end
                // of 150 gives 1.5.
                listener.onZoomEnd(spanOf(event), cSpan / startSpan);
                gestureState = 2;
            } else if (gestureState == 2 && action == MotionEvent.ACTION_UP) {
                // The final up is still reported as consumed, even though the state is already
                // back to idle.
                gestureState = 0;
                return true;
            } else if (gestureState == 1 && action == MotionEvent.ACTION_MOVE) {
                final float cSpan = spanOf(event);
                // Moves where the fingers are 10 or less apart are skipped, so no near-zero factor
                // is reported.
                if (cSpan > 10)
                    listener.onZoom(spanOf(event), cSpan / startSpan);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                // No up follows a cancel, so the gesture ends here.
                gestureState = 0;
            }

        } catch (final Exception ex) {
            // Any exception is logged and gestureState keeps whatever value it had before the
            // failing step.
            Log.e(TAG, ex.getMessage(), ex);
        }

        return (gestureState != 0);
    }

    public boolean isAvailable() {
        return available;
    }


    public interface ZoomListener {

        void onZoomStart(final float screenDistance, final PointF midpoint);

        void onZoom(final float screenDistance, final float factor);

        void onZoomEnd(final float screenDistance, final float factor);

    }

}
