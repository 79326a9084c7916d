/*
 * Sets the listener through ViewPropertyAnimatorHelper, so a null listener clears it in the same
 * way.
 */
package app.compat;

import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;

class ViewPropertyAnimatorHelperApi16 {
    static void setListener(View view, ViewPropertyAnimatorListener listener) {
        ViewPropertyAnimatorHelper.setListener(view, listener);
    }
}
