/*
 * Static pass-through that expands a menu item's action view, returning the platform's result.
 */
package app.compat;

import android.view.MenuItem;

class MenuItemHoneycomb {
    static boolean expandActionView(MenuItem item) {
        return item.expandActionView();
    }
}
