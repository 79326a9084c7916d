package compat;

public class MenuItemHelper {
    /**
     * The expand listener handed to menu.MenuItemWrapper.setActionProvider.
     */
    public interface ExpandListener {
    }
}
