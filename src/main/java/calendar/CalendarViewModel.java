/*
 * Two LiveData fields form a small handshake shared through the view model. requestLock clears any
 * earlier success before it posts the note id, so an observer never sees a stale true paired with
 * a new request.
 */
package calendar;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Carries biometric lock requests from the calendar dialog to the main screen, which owns the
 * biometric prompt, and the prompt's success back to the dialog. A request is a note id (> 0);
 * once the prompt succeeds the main screen calls setAuthenticated(true) and the request goes back
 * to 0, so that it is not asked again.
 */
public class CalendarViewModel extends ViewModel {

    private final MutableLiveData<Long> lockRequest = new MutableLiveData<>(0L);
    private final MutableLiveData<Boolean> authenticated = new MutableLiveData<>(false);

    public LiveData<Long> getLockRequest() {
        return lockRequest;
    }

    public void requestLock(long noteId) {
        authenticated.setValue(false);
        lockRequest.setValue(noteId);
    }

    public LiveData<Boolean> getAuthenticated() {
        return authenticated;
    }

    /**
     * A failed prompt (false) leaves the request in place, so the dialog can still see which note
     * is waiting. Both methods use setValue, so they must be called on the main thread.
     */
    public void setAuthenticated(boolean isAuthenticated) {
        if (isAuthenticated) {
            lockRequest.setValue(0L);
        }
        authenticated.setValue(isAuthenticated);
    }
}
