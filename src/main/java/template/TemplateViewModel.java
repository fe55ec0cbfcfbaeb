/*
 * Both values travel as LiveData set with setValue, which must be called on the main thread. Each
 * pick or delete replaces the last value, so observers see only the latest one.
 */
package template;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Carries the template dialog's choices to the template screen: the picked template, and the id of
 * a template to delete (-1 when none).
 */
public class TemplateViewModel extends ViewModel {
    private final MutableLiveData<TemplateItem> selectedTemplate = new MutableLiveData<>();
    /**
     * Starts at the no-deletion value -1, so an observer attached before any deletion already gets
     * a value.
     */
    private final MutableLiveData<Integer> deletedTemplateId = new MutableLiveData<>(-1);

    public LiveData<TemplateItem> getSelectedTemplate() {
        return selectedTemplate;
    }

    public LiveData<Integer> getDeletedTemplateId() {
        return deletedTemplateId;
    }

    public void selectTemplate(TemplateItem template) {
        selectedTemplate.setValue(template);
    }

    public void deleteTemplate(int id) {
        deletedTemplateId.setValue(id);
    }
}
