/*
 * Builds one radio button per entry of IMAGE_SIZES inside the sheet's radio group and checks the
 * one equal to the current size. A checked button is mapped back to its size through its id.
 */
package imagesize;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.belnedor.penta.pentanote.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import model.WidgetSettingsViewModel;

/**
 * Lists the wallpaper sizes (labels from arr_image_size_options, same order as IMAGE_SIZES). A pick
 * goes to the view model and closes the sheet.
 */
public class ImageSizeDialog extends BottomSheetDialog {

    /**
     * Wallpaper sizes in pixels. Index i pairs with label i, so the label array must be at least
     * this long and in the same order; a shorter one throws in onCreate.
     */
    public static final int[] IMAGE_SIZES = {400, 600, 800, 1000};

    private final WidgetSettingsViewModel viewModel;
    private final int currentSize;

    public ImageSizeDialog(Activity activity, WidgetSettingsViewModel viewModel, int currentSize) {
        super(activity);
        this.viewModel = viewModel;
        this.currentSize = currentSize;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_image_size_widget);

        RadioGroup group = findViewById(R.id.radio_group_image_size);
        String[] labels = getContext().getResources().getStringArray(R.array.arr_image_size_options);
        for (int i = 0; i < IMAGE_SIZES.length; i++) {
            RadioButton button = new RadioButton(getContext());
            // Ids start at 1 because a RadioGroup reports -1 for no selection, and the listener
            // undoes the offset. For example, the 800 button gets id 3 and maps to IMAGE_SIZES[2].
            button.setId(i + 1);
            button.setText(labels[i]);
            button.setTextSize(16);
            group.addView(button);
            // Checking here, before the listener is set, raises no callback, so opening the sheet
            // doesn't dismiss it. A currentSize not in the list leaves nothing checked.
            if (IMAGE_SIZES[i] == currentSize) button.setChecked(true);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                viewModel.setImageSize(IMAGE_SIZES[checkedId - 1]);
                dismiss();
            }
        });
    }
}
