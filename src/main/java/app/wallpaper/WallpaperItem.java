/*
 * Holds a wallpaper's thumbnail drawable resource id together with the file name used to download
 * and store it.
 */
package app.wallpaper;

public class WallpaperItem {

    private int resId;
    private String fileName;

    public WallpaperItem(int resId, String fileName) {
        this.resId = resId;
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public int getResId() {
        return resId;
    }
}
