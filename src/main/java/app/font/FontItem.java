/*
 * Pairs a font's name, which the picker uses to find and download its file, with its icon
 * resource.
 */
package app.font;

public class FontItem {
    private String name;
    private int iconRes;

    public FontItem(int iconRes, String name) {
        this.iconRes = iconRes;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public int getIconRes() {
        return iconRes;
    }
}
