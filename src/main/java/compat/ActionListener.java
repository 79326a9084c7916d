package compat;

/**
 * The action listener that a menu.MenuItemWrapper carries (setOnActionListener,
 * getActionListener).
 */
public interface ActionListener {
}
