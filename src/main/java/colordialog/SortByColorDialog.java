/*
 * Builds its colour grid at run time from two parallel arrays and reports one int through the
 * listener, either a sentinel constant or a stored note colour. Each swatch is a plain view with a
 * circle drawable, sized in dp and added to the GridLayout from the layout file.
 */
package colordialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;

import com.belnedor.penta.pentanote.R;

/**
 * Lets the user filter the note list by colour: all notes (ALL_COLORS), the notes in the default
 * colour, white or its dark twin (DEFAULT_COLORS), or one colour. The swatches show
 * backgroundColors and hand on the colorValues entry at the same index, the colour stored on the
 * notes; the default colours are left to the default choice.
 */
public class SortByColorDialog extends Dialog {

    /**
     * These values must differ from every entry of colorValues, since the listener has no other
     * way to tell a sentinel from a colour.
     */
    public static final int ALL_COLORS = 2024;
    public static final int DEFAULT_COLORS = 2025;

    private final int[] backgroundColors;
    private final int[] colorValues;
    private OnColorSelectedListener listener;

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    public SortByColorDialog(Context context, int[] backgroundColors, int[] colorValues) {
        super(context);
        this.backgroundColors = backgroundColors;
        this.colorValues = colorValues;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when no listener is set. The dialog is not dismissed here in either case.
     */
    private void select(int color) {
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }

    private View createSwatch(int shownColor) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Converts 40 dp and 6 dp to pixels: at a density of 2.0 this gives an 80 px circle with
        // 12 px margins. The outline is 1 dp wide.
        int size = (int) (40 * density);
        int margin = (int) (6 * density);

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(shownColor);
        circle.setStroke((int) density, Color.GRAY);

        View swatch = new View(getContext());
        swatch.setBackground(circle);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = size;
        params.height = size;
        params.setMargins(margin, margin, margin, margin);
        swatch.setLayoutParams(params);
        return swatch;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sort_by_color);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        findViewById(R.id.tv_sort_all_colors).setOnClickListener(v -> select(ALL_COLORS));
        findViewById(R.id.layout_sort_default_color).setOnClickListener(v -> select(DEFAULT_COLORS));

        GridLayout grid = findViewById(R.id.grid_sort_colors);
        // Only indices present in both arrays are used, so the extra entries of a longer array are
        // ignored instead of being read out of bounds.
        int count = Math.min(backgroundColors.length, colorValues.length);
        for (int i = 0; i < count; i++) {
            // Copied to a final local so that each click lambda keeps the colour of its own index.
            final int value = colorValues[i];
            // White and #303135 are skipped because the DEFAULT_COLORS row already stands for
            // them. The test is on colorValues, not on the background colour shown.
            if (value == Color.WHITE || value == Color.parseColor("#303135")) {
                continue;
            }
            View swatch = createSwatch(backgroundColors[i]);
            swatch.setOnClickListener(v -> select(value));
            grid.addView(swatch);
        }
    }
}
