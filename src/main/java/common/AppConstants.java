package common;

/**
 * Keys shared between screens.
 */
public class AppConstants {

    /**
     * Intent extra holding a note's calendar date (a long, 0 for notes outside the calendar). The
     * note list and the calendar send it under this key when they open an editor.
     */
    public static final String CALENDAR_DATE = "calendar_date";
}
