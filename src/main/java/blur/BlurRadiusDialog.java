/*
 * Reuses the wallpaper blur dialog and changes only where its value goes. The listener is bound in
 * the constructor, so every slider move updates the view model at once.
 */
package blur;

import android.app.Activity;

import app.wallpaper.BlurWallpaperDialog;
import model.WidgetSettingsViewModel;

/**
 * The wallpaper blur slider (radius 0 to 25, 0 removes the blur) for the widget customizer: each
 * change goes to the view model.
 */
public class BlurRadiusDialog extends BlurWallpaperDialog {

    public BlurRadiusDialog(Activity activity, WidgetSettingsViewModel viewModel, float currentRadius) {
        super(activity, currentRadius);
        setOnBlurChangedListener(viewModel::setBlurRadius);
    }
}
