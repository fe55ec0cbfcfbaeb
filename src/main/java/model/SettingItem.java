/*
 * Holds one settings row's icon resource id, set through setIcon since there is no constructor
 * that takes it.
 */
package model;

/**
 * One row of the settings list; the row's position decides what it shows, the item holds its icon.
 */
public class SettingItem {
    private int icon;

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }
}
