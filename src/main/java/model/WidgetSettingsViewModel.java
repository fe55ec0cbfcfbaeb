/*
 * Holds three LiveData values that the dialogs set and the customizer screen observes. As a
 * ViewModel, it keeps them across the screen's configuration changes.
 */
package model;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * Carries the widget customizer's dialog choices back to its screen: a custom title color, a blur
 * radius and an image size. The color starts at 0 and the others at -1, which the screen ignores.
 */
public class WidgetSettingsViewModel extends ViewModel {
    private final MutableLiveData<Integer> backgroundColor = new MutableLiveData<>(0);
    private final MutableLiveData<Float> blurRadius = new MutableLiveData<>(-1f);
    private final MutableLiveData<Integer> imageSize = new MutableLiveData<>(-1);

    /**
     * Exposed as read-only LiveData so observers can't write; only the setters below change the
     * values.
     */
    public LiveData<Integer> getBackgroundColor() {
        return backgroundColor;
    }

    public LiveData<Float> getBlurRadius() {
        return blurRadius;
    }

    public LiveData<Integer> getImageSize() {
        return imageSize;
    }

    /**
     * setValue must be called on the main thread. Observers get every value set, even one equal to
     * the old value.
     */
    public void setBackgroundColor(int color) {
        backgroundColor.setValue(color);
    }

    public void setBlurRadius(float radius) {
        blurRadius.setValue(radius);
    }

    public void setImageSize(int size) {
        imageSize.setValue(size);
    }
}
