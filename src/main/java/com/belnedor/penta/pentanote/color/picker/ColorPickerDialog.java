/*
 * newInstance stores every setting in the fragment arguments, and onCreateDialog reads them back
 * to build a GridLayout of swatches inside an AlertDialog. Each swatch calls back into this
 * dialog, which forwards the colour and dismisses itself. The arguments survive the fragment being
 * recreated, but the listener is a plain field: after recreation it is null until set again, and a
 * tap then only closes the dialog.
 */
package com.belnedor.penta.pentanote.color.picker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.GridLayout;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with a grid of color swatches. Tapping a swatch hands its color to the listener and
 * closes the dialog. Built through newInstance; the listener is set afterwards.
 */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    /** size value for the smaller swatches; any other value gives the large ones. */
    private static final int SIZE_SMALL = 2;

    private static final String KEY_TITLE_ID = "title_id";
    private static final String KEY_COLORS = "colors";
    private static final String KEY_SELECTED_COLOR = "selected_color";
    private static final String KEY_COLUMNS = "columns";
    private static final String KEY_SIZE = "size";
    private static final String KEY_STROKE_WIDTH = "stroke_width";

    private ColorPickerSwatch.OnColorSelectedListener listener;

    public ColorPickerDialog() {
    }

    /** Swatches without an outline. */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor,
                                                int columns, int size) {
        // Delegates with strokeWidth 0, so the swatches get no outline.
        return newInstance(titleResId, colors, selectedColor, columns, size, 0);
    }

    /**
     * @param selectedColor the swatch of this color shows a check mark; 0 marks none.
     * @param size          1 for large swatches, 2 for small ones.
     * @param strokeWidth   the swatch outline in dp.
     */
    public static ColorPickerDialog newInstance(int titleResId, int[] colors, int selectedColor,
                                                int columns, int size, int strokeWidth) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleResId);
        args.putIntArray(KEY_COLORS, colors);
        args.putInt(KEY_SELECTED_COLOR, selectedColor);
        args.putInt(KEY_COLUMNS, columns);
        args.putInt(KEY_SIZE, size);
        args.putInt(KEY_STROKE_WIDTH, strokeWidth);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // getInt returns 0 when the key is absent, which also matches any swatch whose colour is
        // 0.
        int selectedColor = args.getInt(KEY_SELECTED_COLOR);

        float density = getActivity().getResources().getDisplayMetrics().density;
        // Size 2 gives 48 dp and any other value gives 64 dp, so at density 3.0 the swatch is 144
        // or 192 px. The stroke width is converted from dp the same way and truncated: 1 dp at
        // density 1.5 becomes 1 px.
        int swatchSize = (int) ((args.getInt(KEY_SIZE) == SIZE_SMALL ? 48 : 64) * density);
        int margin = (int) (4 * density);
        int strokeWidth = (int) (args.getInt(KEY_STROKE_WIDTH) * density);

        GridLayout palette = new GridLayout(getActivity());
        palette.setColumnCount(args.getInt(KEY_COLUMNS));
        // The padding is four margins, 16 dp, around the whole grid.
        palette.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        // Colours are added in array order and fill each row left to right, wrapping after the
        // given column count. A colour listed twice gets two swatches, and both are checked if it
        // is the selected colour.
        for (int color : args.getIntArray(KEY_COLORS)) {
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), color,
                    color == selectedColor, strokeWidth, this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = swatchSize;
            params.height = swatchSize;
            params.setMargins(margin, margin, margin, margin);
            palette.addView(swatch, params);
        }

        // No buttons are set, so the dialog closes either on a swatch tap or when it is cancelled.
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(KEY_TITLE_ID))
                .setView(palette)
                .create();
    }

    @Override
    public void onColorSelected(int color) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
        // The dismiss comes after forwarding, so the listener runs while the fragment is still
        // attached.
        dismiss();
    }
}
