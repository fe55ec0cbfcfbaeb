/*
 * Holds a Boolean flag as LiveData that starts false. setEnabled uses setValue, so calls must come
 * from the main thread.
 */
package app.backup;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ToggleViewModel extends ViewModel {

    private final MutableLiveData<Boolean>enabled = new MutableLiveData<>();

    public ToggleViewModel() {
        enabled.setValue(false);
    }

    public MutableLiveData<Boolean> getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean state) {
        enabled.setValue(state);
    }
}
