/*
 * Static pass-throughs to View for the layer type and paint, invalidation on the next frame,
 * elevation, layout direction and merged measure states, plus the animation frame delay.
 */
package app.compat;

import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.view.View;

class ViewHelperEclair {
    /**
     * The paint, which may be null, is used when the layer is composited.
     */
    static void setLayerPaint(View view, int type, Paint paint) {
        view.setLayerType(type, paint);
    }

    static void postInvalidateOnAnimation(View view) {
        view.postInvalidateOnAnimation();
    }

    static float getElevation(View view) {
        return view.getElevation();
    }

    static int getLayoutDirection(View view) {
        return view.getLayoutDirection();
    }

    static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }

    /**
     * Only the two states reach the platform; mask is not passed on.
     */
    static int combineMeasuredStates(int curState, int newState, int mask) {
        return View.combineMeasuredStates(curState, newState);
    }

    /**
     * Frame delay of the animation timer, in milliseconds.
     */
    static long getFrameDelay() {
        return ValueAnimator.getFrameDelay();
    }
}
