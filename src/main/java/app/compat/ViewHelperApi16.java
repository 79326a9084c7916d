/*
 * Static pass-throughs to View for the over-scroll mode, for asking for insets again, and for
 * posting a runnable to the next animation frame, optionally after a delay.
 */
package app.compat;

import android.view.View;

class ViewHelperApi16 {
    static int getOverScrollMode(View view) {
        return view.getOverScrollMode();
    }

    static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }

    static void postOnAnimation(View view, Runnable action) {
        view.postOnAnimation(action);
    }

    static void postOnAnimationDelayed(View view, Runnable action, long delayMillis) {
        view.postOnAnimationDelayed(action, delayMillis);
    }
}
