package app.compat;

import android.view.View;

/**
 * Start, end and cancel of a view's property animation.
 */
public interface ViewPropertyAnimatorListener {
    void onAnimationStart(View view);

    void onAnimationEnd(View view);

    void onAnimationCancel(View view);
}
