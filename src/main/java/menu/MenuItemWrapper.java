/*
 * Declares a menu item contract that extends MenuItem and redeclares its action-view members. It
 * adds setters that return MenuItemWrapper rather than MenuItem, and a getter for an
 * ActionProvider.
 */
package menu;

import android.support.v4.view.ActionProvider;
import android.view.MenuItem;
import android.view.View;

import app.compat.MenuItemCompat;

public interface MenuItemWrapper  extends MenuItem {
    /**
     * Returning MenuItemWrapper lets calls be chained on the wrapper type.
     */
    MenuItemWrapper setActionProvider(MenuItemCompat.OnActionExpandListener actionListener);

    MenuItemWrapper setOnActionListener(ActionProvider actionListener);

    @Override
    boolean collapseActionView();

    ActionProvider getActionListener();

    @Override
    boolean expandActionView();

    @Override
    View getActionView();

    @Override
    boolean isActionViewExpanded();

    @Override
    MenuItem setActionView(int resId);

    @Override
    MenuItem setActionView(View view);

    @Override
    void setShowAsAction(int actionEnum);

    @Override
    MenuItem setShowAsActionFlags(int actionEnum);    
}
