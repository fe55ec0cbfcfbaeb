/*
 * Shows a grid of font tiles, each with an icon, a highlight border when selected and a download
 * overlay when the font's file is not yet stored internally. Tapping a tile moves the highlight
 * and reports the font's name and position to the listener. The owner then calls
 * setDownloadingPosition to swap that row's arrow for a spinner while a download runs. The
 * selected and downloading positions are the shared state, with -1 meaning none, and each change
 * rebinds the rows it affects.
 */
package app.font;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.belnedor.penta.pentanote.R;

import java.util.List;

import app.util.AppHelper;

public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontViewHolder> {
    private Context context;
    private List<FontItem> fonts;
    private FontSelectListener listener;
    /**
     * -1 means no tile is highlighted; onBindViewHolder compares this with each row's position.
     */
    private int selectedPosition = -1;
    /**
     * -1 means no download is running; only the row at this position shows the progress bar in
     * place of the arrow.
     */
    private int downloadingPosition = -1;

    public FontAdapter(Context context, List<FontItem> fonts) {
        this.context = context;
        this.fonts = fonts;
    }

    @Override
    public FontViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_row_font_edit, parent, false);
        return new FontViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FontViewHolder holder, int position) {
        FontItem item = fonts.get(position);
        holder.iconView.setImageResource(item.getIconRes());

        // Both stroke width and color are set in each branch because holders are recycled, and a
        // reused view would otherwise keep another row's border.
        if (selectedPosition == position && position >= 0) {
            holder.cardView.setStrokeWidth(AppHelper.dpToPx(context,2));
            holder.cardView.setStrokeColor(Color.parseColor("#ffc400"));
        } else {
            holder.cardView.setStrokeWidth(AppHelper.dpToPx(context,0));
            holder.cardView.setStrokeColor(Color.parseColor("#F5F5F5"));
        }

        // Whether an internal file named after the font exists decides the overlay, so rebinding a
        // row after its file is written hides the overlay.
        if (AppHelper.hasInternalFile(context, item.getName())) {
            holder.downloadFrame.setVisibility(View.GONE);
        } else {
            holder.downloadFrame.setVisibility(View.VISIBLE);
            // Arrow and spinner visibility are both set on every bind for the same recycling
            // reason as the border.
            final boolean isDownloading = downloadingPosition == position;
            holder.arrowView.setVisibility(isDownloading ? View.GONE : View.VISIBLE);
            holder.progressBar.setVisibility(isDownloading ? View.VISIBLE : View.GONE);
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The old selection is notified before selectedPosition changes, and the new
                // one after, so both rows rebind.
                notifyItemChanged(selectedPosition);
                // The holder's current adapter position is read at click time, not the position
                // captured when the row was bound.
                selectedPosition = holder.getAdapterPosition();
                notifyItemChanged(selectedPosition);
                if (listener != null) {
                    listener.onFontSelected(item.getName(), holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    public void setSelectListener(FontSelectListener listener) {
        this.listener = listener;
    }

    public void setDownloadingPosition(int downloadingPosition) {
        // The old row is notified too, so -1 after a failed download takes its spinner away.
        notifyItemChanged(this.downloadingPosition);
        this.downloadingPosition = downloadingPosition;
        notifyItemChanged(downloadingPosition);
    }

    /**
     * Unlike the click handler, this notifies only the new row, not the one highlighted before.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyItemChanged(selectedPosition);
    }

    /**
     * Looks up the row's views once per inflated layout so each bind can reuse them.
     */
    public static class FontViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public ImageView iconView;
        public FrameLayout downloadFrame;
        public ImageView arrowView;
        public ProgressBar progressBar;

        public FontViewHolder(View view) {
            super(view);
            cardView = view.findViewById(R.id.card_row_font_edit);
            iconView = view.findViewById(R.id.imv_row_font_edit);
            downloadFrame = view.findViewById(R.id.frame_download_font);
            arrowView = view.findViewById(R.id.imv_arrow_download_font);
            progressBar = view.findViewById(R.id.progress_bar_download_font);
        }
    }

    /**
     * Receives the tapped font's name and the holder's adapter position at the time of the tap.
     */
    public interface FontSelectListener {
        void onFontSelected(String name, int position);
    }
}
