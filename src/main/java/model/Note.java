package model;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * A text or checklist note. date is the last edit in seconds and orders the lists, newest first.
 * calendarDate is the day the note was filed under in the calendar, 0 for a note of the main list.
 * A non-null font means the body is stored as HTML. isMarked keeps the note on top of the list.
 */
@RealmClass(name = "NoteItem")
public class Note extends RealmObject {
    @PrimaryKey
    private long id;
    private String title;
    private String body;
    private long date;
    private long calendarDate;
    private int color;
    private int priority;
    private int position;
    private int style;
    private boolean trash;
    private boolean isMarked;
    private boolean hidden;
    private boolean pinned;
    private boolean archived;
    private boolean locked;
    private boolean synced;
    private boolean encrypted;
    private boolean checkList;
    private RealmList<CheckListItem> checkListItems;
    private RealmList<Integer> labelIds;
    private String wallpaperPath;
    private float blur;
    private int textColor;
    private int textAlign;
    private int textSize;
    private String font;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public long getCalendarDate() {
        return calendarDate;
    }

    public void setCalendarDate(long calendarDate) {
        this.calendarDate = calendarDate;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setTrash(boolean trash) {
        this.trash = trash;
    }

    public boolean isMarked() {
        return isMarked;
    }

    public void setMarked(boolean marked) {
        this.isMarked = marked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isCheckList() {
        return checkList;
    }

    public void setCheckList(boolean checkList) {
        this.checkList = checkList;
    }

    public RealmList<CheckListItem> getCheckListItems() {
        return checkListItems;
    }

    public void setCheckListItems(RealmList<CheckListItem> checkListItems) {
        this.checkListItems = checkListItems;
    }

    public RealmList<Integer> getLabelIds() {
        return labelIds;
    }

    public void setLabelIds(RealmList<Integer> labelIds) {
        this.labelIds = labelIds;
    }

    public String getWallpaperPath() {
        return wallpaperPath;
    }

    public void setWallpaperPath(String wallpaperPath) {
        this.wallpaperPath = wallpaperPath;
    }

    public float getBlurRadius() {
        return blur;
    }

    public void setBlurRadius(float blur) {
        this.blur = blur;
    }

    public String getFontStyle() {
        return font;
    }

    public void setFontStyle(String font) {
        this.font = font;
    }
}
