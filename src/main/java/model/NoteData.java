/*
 * Holds, in plain fields, the note content a widget shows and its customizer settings. Each field
 * has a default, so a NoteData built without setters describes a widget with no note bound and no
 * look picked.
 */
package model;

import android.graphics.Color;

import java.util.ArrayList;

/**
 * What a home-screen note widget shows: the note's title, body and id, and the look chosen in the
 * widget customizer. strikethroughIndexes holds (start, end) pairs into the body for checked
 * checklist items.
 */
public class NoteData {

    private String title = "";
    private String body = "";
    /**
     * -1 means no note is bound yet.
     */
    private long noteId = -1;
    private boolean checklist;
    /**
     * Starts null, not empty, until set. For example, [0, 4, 10, 15] marks two spans of the body,
     * 0 to 4 and 10 to 15.
     */
    private ArrayList<Integer> strikethroughIndexes;
    private int style;

    // -1 means unset, as in the customizer; for customColor 0 does, as -1 is opaque white.
    private int pickedColor = -1;
    private int applyColor = -1;
    private int customColor = 0;
    private int wallpaperId = -1;
    private float blurRadius = -1;
    private String customWallpaperPath = "";
    /**
     * 1.0f is fully opaque.
     */
    private float alpha = 1.0f;
    private int textColor = Color.BLACK;
    private int textSize = 14;
    /**
     * 600 is one of ImageSizeDialog.IMAGE_SIZES, so that dialog opens with it checked when this
     * default is passed in.
     */
    private int imageSize = 600;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public long getNoteId() {
        return noteId;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public boolean isChecklist() {
        return checklist;
    }

    public void setChecklist(boolean checklist) {
        this.checklist = checklist;
    }

    /**
     * Returns the list itself, so changes made through it change this object.
     */
    public ArrayList<Integer> getStrikethroughIndexes() {
        return strikethroughIndexes;
    }

    public void setStrikethroughIndexes(ArrayList<Integer> strikethroughIndexes) {
        // Keeps the passed list, not a copy.
        this.strikethroughIndexes = strikethroughIndexes;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    /**
     * The title bar's color from the palette.
     */
    public int getPickedColor() {
        return pickedColor;
    }

    public void setPickedColor(int pickedColor) {
        this.pickedColor = pickedColor;
    }

    /**
     * The note's own color, one of arr_color_apply; the widget card takes it.
     */
    public int getApplyColor() {
        return applyColor;
    }

    public void setApplyColor(int applyColor) {
        this.applyColor = applyColor;
    }

    /**
     * A color from the custom color dialog; when set it replaces pickedColor on the title bar.
     */
    public int getCustomColor() {
        return customColor;
    }

    public void setCustomColor(int customColor) {
        this.customColor = customColor;
    }

    public int getWallpaperId() {
        return wallpaperId;
    }

    public void setWallpaperId(int wallpaperId) {
        this.wallpaperId = wallpaperId;
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    public void setBlurRadius(float blurRadius) {
        this.blurRadius = blurRadius;
    }

    public String getCustomWallpaperPath() {
        return customWallpaperPath;
    }

    public void setCustomWallpaperPath(String customWallpaperPath) {
        this.customWallpaperPath = customWallpaperPath;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * The largest side, in pixels, a wallpaper is scaled to.
     */
    public int getImageSize() {
        return imageSize;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }
}
