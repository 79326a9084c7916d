/*
 * Static pass-throughs to MenuItem that set an action view, from a layout resource or a view, and
 * the show-as-action flags.
 */
package app.compat;

import android.view.MenuItem;
import android.view.View;

class MenuItemIcsHelper {
    static MenuItem setActionViewResource(MenuItem item, int resId) {
        return item.setActionView(resId);
    }

    static void setShowAsAction(MenuItem item, int actionEnum) {
        item.setShowAsAction(actionEnum);
    }

    static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
