package app.util;

import android.content.Context;
import android.widget.TextView;

import com.belnedor.penta.pentanote.R;
import com.skydoves.colorpickerview.AlphaTileView;

/**
 * Views are looked up after the superclass constructor, which receives the layout id, and the flag
 * mode is set to ALWAYS.
 */
public class ColorFlagView extends wb.b_2 {

    private final AlphaTileView colorLayout;
    private final TextView codeText;

    public ColorFlagView(Context context, int layout) {
        super(context, layout);

        colorLayout = findViewById(R.id.flag_color_layout);
        codeText = findViewById(R.id.flag_color_code);

        setFlagMode(wb.a_2.ALWAYS);
    }

    @Override
    public void d(Boolean visible) {

    }

    /**
     * Shows the code text from the envelope and paints the tile with its color.
     */
    @Override
    public void e(vb.b_2 envelope) {
        codeText.setText(envelope.b());
        colorLayout.setPaintColor(envelope.a());
    }

}
