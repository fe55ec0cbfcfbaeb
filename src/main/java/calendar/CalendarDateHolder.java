/*
 * One process-wide holder, created lazily, for a single day value shared between screens.
 */
package calendar;

/**
 * Holds the calendar day chosen for a note that is about to be made outside an editor (a speech
 * note started from the calendar). 0 means no day: the note goes to the main list. The main
 * screen reads it when the recogniser returns and sets it back to 0.
 */
public class CalendarDateHolder {

    private static CalendarDateHolder instance;

    private long calendarDate = 0;

    private CalendarDateHolder() {
    }

    /**
     * synchronized so that two threads asking at once cannot each create a holder; the date field
     * itself is read and written without any locking.
     */
    public static synchronized CalendarDateHolder getInstance() {
        if (instance == null) {
            instance = new CalendarDateHolder();
        }
        return instance;
    }

    public long getCalendarDate() {
        return calendarDate;
    }

    public void setCalendarDate(long calendarDate) {
        this.calendarDate = calendarDate;
    }
}
