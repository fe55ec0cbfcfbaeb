/*
 * Each swatch is a FrameLayout whose background is an oval GradientDrawable in its colour, with an
 * optional centred check image on top. It registers itself as its own click listener and forwards
 * the stored colour to the listener given at construction; ColorPickerDialog passes itself as that
 * listener.
 */
package com.belnedor.penta.pentanote.color.picker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.belnedor.penta.pentanote.R;

/**
 * One round color swatch of the picker. The selected swatch shows a check mark, and a tap hands
 * the swatch's color to the listener.
 */
public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {

    private int color;
    private OnColorSelectedListener listener;

    public ColorPickerSwatch(Context context, int color, boolean checked, int strokeWidth,
                             OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;

        // strokeWidth arrives already in pixels, because the caller converts it from dp.
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        // The outline keeps pale colors visible on the dialog background.
        circle.setStroke(strokeWidth, Color.GRAY);
        setBackground(circle);

        if (checked) {
            ImageView checkmark = new ImageView(context);
            checkmark.setImageResource(R.drawable.ic_swatch_check);
            // WRAP_CONTENT keeps the check image at its own size and centred, however large the
            // swatch is laid out.
            addView(checkmark, new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // With a null listener, a tap does nothing.
        if (listener != null) {
            listener.onColorSelected(color);
        }
    }

    /**
     * Receives the color of the tapped swatch.
     */
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }
}
