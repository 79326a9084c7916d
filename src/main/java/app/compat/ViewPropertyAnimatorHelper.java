/*
 * Static helpers that drive a view's ViewPropertyAnimator: they set its duration, start it, and
 * connect a support-library listener to it.
 */
package app.compat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;

class ViewPropertyAnimatorHelper {
    static void setDuration(View view, float value) {
        // The cast drops any fraction, so 250.9 becomes 250 milliseconds.
        view.animate().setDuration((long) value);
    }

    static void start(View view) {
        view.animate().start();
    }

    /**
     * A null listener clears the view animator's listener.
     */
    static void setListener(final View view, final ViewPropertyAnimatorListener listener) {
        // Turns the platform's Animator callbacks into listener calls that get the animated view;
        // animation repeats are not forwarded.
        view.animate().setListener(listener == null ? null : new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart(view);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel(view);
            }
        });
    }
}
