package app.compat;

import android.support.v4.view.ActionProvider;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import menu.MenuItemWrapper;

/**
 * Helper for accessing features in {@link MenuItem}.
 */
public class MenuItemCompat {
    /**
     * Interface for the full API.
     */
    interface MenuItemImpl {
        boolean expandActionView(MenuItem item);
        MenuItem setActionViewResource(MenuItem item, int resId);
        void setShowAsAction(MenuItem item, int actionEnum);
        MenuItem setActionView(MenuItem item, View view);
    }

    /**
     * Listener for the expansion and collapse of an item's action view.
     */
    public interface OnActionExpandListener {
        /**
         * Called when an item's action view is expanded.
         *
         * @param item Item that was expanded
         */
        public boolean onMenuItemActionExpand(MenuItem item);

        /**
         * Called when an expanded action view is collapsed.
         *
         * @param item Item that was collapsed
         */
        public boolean onMenuItemActionCollapse(MenuItem item);
    }

    /**
     * Expands the action view of the supplied item.
     *
     * @param item The menu item.
     */
    public static boolean expandActionView(MenuItem item) {
        // Wrapper items expand their own action view. Any other item goes to IMPL, which is always
        // the ICS implementation here.
        if (item instanceof MenuItemWrapper) {
            return ((MenuItemWrapper)item).expandActionView();
        }
        return IMPL.expandActionView(item);
    }

    /**
     * Set an ActionProvider for a menu item.
     *
     * <p>Items that are not a {@link MenuItemWrapper} are returned unchanged
     * and a warning is logged.</p>
     *
     * @param item The menu item
     * @param actionProvider The action provider
     */
    public static MenuItem setActionProvider(MenuItem item, ActionProvider actionProvider) {
        if (item instanceof MenuItemWrapper) {
            // Only wrapper items can take an action provider. The wrapper's own return value is
            // passed back to the caller.
            return ((MenuItemWrapper)item).setOnActionListener(actionProvider);
        }
        Log.w("MenuItemCompat", "setActionProvider: item does not implement SupportMenuItem; ignoring");
        return item;
    }

    /**
     * Sets the action view of a menu item from a layout resource.
     *
     * @param resId Layout resource to use for creating the menu item's action view
     */
    public static MenuItem setActionViewResource(MenuItem item, int resId) {
        // Wrapper items inflate the layout themselves. Other items go through the ICS helper.
        if (item instanceof MenuItemWrapper) {
            return ((MenuItemWrapper)item).setActionView(resId);
        }
        return IMPL.setActionViewResource(item, resId);
    }

    /**
     * Set the action view of a menu item.
     *
     * @param item The menu item
     * @param view The action view to set
     */
    public static MenuItem setActionView(MenuItem item, View view) {
        if (item instanceof MenuItemWrapper) {
            return ((MenuItemWrapper)item).setActionView(view);
        }
        return IMPL.setActionView(item, view);
    }

    /**
     * Set how this item should display in the presence of an Action Bar.
     *
     * @param item The menu item
     * @param actionEnum How the item should display
     */
    public static void setShowAsAction(MenuItem item, int actionEnum) {
        if (item instanceof MenuItemWrapper) {
            ((MenuItemWrapper)item).setShowAsAction(actionEnum);
        } else {
            IMPL.setShowAsAction(item, actionEnum);
        }
    }

    /**
     * Fixed when the class loads, with no SDK check. MenuItemBaseImpl is only its parent, so the
     * base expandActionView, which returns false, is never reached through IMPL.
     */
    static final MenuItemImpl IMPL = new MenuItemIcsImpl();

    /**
     * Reports that no action view was expanded. The other calls are routed to the ICS helper.
     */
    static class MenuItemBaseImpl implements MenuItemImpl {
        @Override
        public boolean expandActionView(MenuItem item) {
            return false;
        }

        @Override
        public MenuItem setActionViewResource(MenuItem item, int resId) {
            return MenuItemIcsHelper.setActionViewResource(item, resId);
        }

        @Override
        public void setShowAsAction(MenuItem item, int actionEnum) {
            MenuItemIcsHelper.setShowAsAction(item, actionEnum);
        }

        @Override
        public MenuItem setActionView(MenuItem item, View view) {
            return MenuItemIcsHelper.setActionView(item, view);
        }
    }

    /**
     * Differs from the base only in handing expansion to the Honeycomb helper.
     */
    static class MenuItemIcsImpl extends MenuItemBaseImpl {
        @Override
        public boolean expandActionView(MenuItem item) {
            return MenuItemHoneycomb.expandActionView(item);
        }
    }
}
