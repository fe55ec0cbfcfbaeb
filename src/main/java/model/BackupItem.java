/*
 * Holds a backup's file name as given; nothing here splits the title or the seconds out of it.
 */
package model;

/**
 * One cloud backup in the user's storage folder, known by its file name "<title>_<seconds>".
 */
public class BackupItem {

    private final String fileName;

    public BackupItem(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
