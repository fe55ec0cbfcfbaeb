/*
 * RecyclerView adapter for a row of color circles with one selected entry. Each row shows
 * previewColors[position] and on tap reports applyColors[position] to the listener, so applyColors
 * must be at least as long as previewColors, which sets the item count. Row 0 is drawn as a white
 * circle instead of a colored one.
 */
package app.wallpaper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.R;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder> {

    private int[] previewColors;
    private int[] applyColors;
    private Context context;
    /**
     * Adapter position of the checked circle; moved on tap or through setSelectedPosition.
     */
    private int selectedPosition;

    private ColorPickerAdapter.OnColorPickListener listener;

    public ColorPickerAdapter(Context context, int[] previewColors, int[] applyColors, int selectedPosition) {
        this.context = context;
        this.previewColors = previewColors;
        this.applyColors = applyColors;
        this.selectedPosition = selectedPosition;
    }

    /**
     * The old row is notified before selectedPosition changes and the new one after, so both
     * rebind: one loses its check, the other gains it. The selection uses the holder's current
     * adapter position, while the color lookup uses the position captured at bind time.
     */
    private void onItemClicked(@NonNull ColorViewHolder holder, int position, View view) {
        notifyItemChanged(selectedPosition);
        selectedPosition = holder.getAdapterPosition();
        notifyItemChanged(selectedPosition);

        if (listener != null) {
            listener.onColorPicked(applyColors[position]);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
        final int color = previewColors[position];

        if (position == 0) {
            holder.circleView.setVisibility(View.GONE);
            holder.whiteCircle.setVisibility(View.VISIBLE);
        } else {
            holder.circleView.setVisibility(View.VISIBLE);
            holder.whiteCircle.setVisibility(View.GONE);

            // The circle view's background must be a GradientDrawable for this cast; its fill is
            // set to the preview color.
            GradientDrawable coloredCircle = (GradientDrawable) holder.circleView.getBackground();
            coloredCircle.setColor(color);
        }

        if (selectedPosition == position) {
            holder.selectedCircle.setVisibility(View.VISIBLE);
            holder.checkedCircle.setVisibility(View.VISIBLE);

            GradientDrawable selectedCircle = (GradientDrawable) holder.selectedCircle.getBackground();

            // Row 0 takes its ring color from a resource, every other row a fixed parsed color.
            if (position == 0) {
                selectedCircle.setColor(context.getResources().getColor(R.color.colorCheckedViewCircle));
            } else {
                selectedCircle.setColor(Color.parseColor("#67FFFFFF"));
            }
        } else {
            holder.selectedCircle.setVisibility(View.INVISIBLE);
            holder.checkedCircle.setVisibility(View.INVISIBLE);
        }

        // The click handler is set again on every bind, so a recycled holder reports the row it
        // now shows.
        holder.itemView.setOnClickListener(view -> onItemClicked(holder, position, view));
    }

    @Override
    public ColorPickerAdapter.ColorViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.custom_row_color_picker, viewGroup, false);
        return new ColorPickerAdapter.ColorViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return previewColors.length;
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder {

        ImageView circleView;
        ImageView selectedCircle;
        ImageView checkedCircle;
        ImageView whiteCircle;

        public ColorViewHolder(@NonNull View itemView) {
            super(itemView);
            circleView = itemView.findViewById(R.id.imv_row_circle_view_note);
            selectedCircle = itemView.findViewById(R.id.imv_row_selected_circle_view_note);
            checkedCircle = itemView.findViewById(R.id.imv_row_checked_circle_view_note);
            whiteCircle = itemView.findViewById(R.id.imv_row_white_circle_view_note);
        }
    }

    public interface OnColorPickListener {
        void onColorPicked(int selectedColor);
    }

    public void setOnColorPickListener(ColorPickerAdapter.OnColorPickListener listener) {
        this.listener = listener;
    }

    /**
     * Same old-then-new notify pattern as a tap, but the listener is not called.
     */
    public void setSelectedPosition(int selectedPosition) {
        notifyItemChanged(this.selectedPosition);
        this.selectedPosition = selectedPosition;
        notifyItemChanged(this.selectedPosition);
    }
}
