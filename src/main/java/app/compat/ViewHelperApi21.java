/*
 * Static pass-throughs to View that ask for insets again and set the background tint list and its
 * Porter-Duff blending mode.
 */
package app.compat;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.View;

class ViewHelperApi21 {
    static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }

    static void setBackgroundTintMode(View view, PorterDuff.Mode mode) {
        view.setBackgroundTintMode(mode);
    }

    static void setBackgroundTintList(View view, ColorStateList tintList) {
        view.setBackgroundTintList(tintList);
    }
}
