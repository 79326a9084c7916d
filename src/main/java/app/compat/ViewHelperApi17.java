/*
 * Static pass-throughs that read a view's minimum height and layer type.
 */
package app.compat;

import android.view.View;

class ViewHelperApi17 {
    static int getMinimumHeight(View view) {
        return view.getMinimumHeight();
    }

    static int getLayerType(View view) {
        return view.getLayerType();
    }
}
