package app.menu;

/**
 * Supplies a menu's icon, its item count and its menu nodes.
 */
public interface MenuProvider {
    int getIcon();

    int getItemCount();

    MenuNode[] getMenuItems();
}
