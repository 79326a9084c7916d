/*
 * Static pass-through that asks whether a view's drawing overlaps.
 */
package app.compat;

import android.view.View;

class ViewHelperApi19 {
    static boolean hasOverlappingRendering(View view) {
        return view.hasOverlappingRendering();
    }
}
