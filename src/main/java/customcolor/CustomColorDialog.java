/*
 * Lets the user pick any color on a ColorPickerView and, on OK only, forwards the picker's color
 * at that moment to the shared WidgetSettingsViewModel.
 */
package customcolor;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import com.belnedor.penta.pentanote.R;
import com.skydoves.colorpickerview.ColorPickerView;

import app.util.ColorFlagView;
import model.WidgetSettingsViewModel;

/**
 * A color wheel for the widget's title bar. OK sends the chosen color to the view model; Cancel
 * only closes.
 */
public class CustomColorDialog extends Dialog {

    private final WidgetSettingsViewModel viewModel;

    public CustomColorDialog(Activity activity, WidgetSettingsViewModel viewModel) {
        super(activity);
        this.viewModel = viewModel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom_color_widget);

        ColorPickerView pickerView = findViewById(R.id.color_picker_view_custom_color);
        // The flag view is built from the custom_flag_color_picker layout; the picker shows it
        // over its selector.
        pickerView.setFlagView(new ColorFlagView(getContext(), R.layout.custom_flag_color_picker));

        findViewById(R.id.card_ok_custom_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The color is read at click time. Nothing reaches the view model before OK, so
                // Cancel leaves it unchanged.
                viewModel.setBackgroundColor(pickerView.getColor());
                dismiss();
            }
        });
        findViewById(R.id.card_cancel_custom_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
