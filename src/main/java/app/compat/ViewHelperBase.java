/*
 * Static pass-throughs to View that read the overlapping-rendering flag and the over-scroll mode,
 * and set the background tint list and tint mode.
 */
package app.compat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.View;

class ViewHelperBase {
    /**
     * The view's own answer; true makes the framework draw it offscreen before applying alpha.
     */
    static boolean hasOverlappingRendering(View view) {
        return view.hasOverlappingRendering();
    }

    static int getOverScrollMode(View view) {
        return view.getOverScrollMode();
    }

    static void setBackgroundTintList(View view, ColorStateList tintList) {
        view.setBackgroundTintList(tintList);
    }

    static void setBackgroundTintMode(View view, PorterDuff.Mode mode) {
        view.setBackgroundTintMode(mode);
    }
}
