/*
 * Custom bubble for a color picker that shows the selected color as a tile next to its hex code.
 * The constructor finds both views in the given layout and sets the flag to always show. onRefresh
 * then repaints them on each color change.
 */
package app.util;

import android.content.Context;
import android.widget.TextView;

import com.belnedor.penta.pentanote.R;
import com.skydoves.colorpickerview.AlphaTileView;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.flag.FlagMode;
import com.skydoves.colorpickerview.flag.FlagView;

public class ColorFlagView extends FlagView {

    private final AlphaTileView colorLayout;
    private final TextView codeText;

    public ColorFlagView(Context context, int layout) {
        super(context, layout);

        // Both views must exist in the layout passed in, or these fields are null and onRefresh
        // throws.
        colorLayout = findViewById(R.id.flag_color_layout);
        codeText = findViewById(R.id.flag_color_code);

        setFlagMode(FlagMode.ALWAYS);
    }

    // FlagView in ColorPickerView 2.2.4 has no flip callback, so nothing calls this.
    public void onFlipped(Boolean visible) {

    }

    @Override
    public void onRefresh(ColorEnvelope envelope) {
        // getHexCode supplies the text and getColor paints the AlphaTileView, so both show the
        // same color.
        codeText.setText(envelope.getHexCode());
        colorLayout.setPaintColor(envelope.getColor());
    }

}
