/*
 * RecyclerView adapter for the wallpaper grid, showing one of three item sets at a time as chosen
 * by mode. Each row shows a thumbnail, a check when it is selected and its file is stored, or a
 * download frame with an arrow or a spinner; row 0 in default mode is the customize tile instead.
 * Taps move the selection and pass position, file name and mode to the listener, while setMode
 * swaps the list contents in place and rebinds every row.
 */
package app.wallpaper;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.imageview.ShapeableImageView;
import com.belnedor.penta.pentanote.R;

import app.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder> {

    private Context context;

    /**
     * The list actually shown; it is the same list object the caller passed as wallpapers, and
     * setMode clears and refills it.
     */
    private List<WallpaperItem> currentItems;

    /**
     *      MODE_DEFAULT    = 0
     *      MODE_CHRISTMAS  = 1
     */
    private List<WallpaperItem> defaultItems;
    /**
     * Seasonal sets are kept by reference and copied into currentItems on a mode switch.
     */
    private List<WallpaperItem> christmasItems;
    private List<WallpaperItem> yearItems;

    private OnWallpaperPickListener listener;

    /**
     * Positions in currentItems, or -1 for none; they lose their meaning when the mode changes.
     */
    private int selectedPosition;
    private int loadingPosition;

    private int mode;

    public static int MODE_DEFAULT = 0;
    public static int MODE_CHRISTMAS = 1;
    public static int MODE_YEAR = 2;

    public WallpaperAdapter(Context context, List<WallpaperItem> wallpapers, List<WallpaperItem> christmas, List<WallpaperItem> year) {
        selectedPosition = -1;
        loadingPosition = -1;
        mode = MODE_DEFAULT;

        this.context = context;
        this.currentItems = wallpapers;
        // A copy, because currentItems is the same list object and setMode would otherwise clear
        // the defaults along with it.
        this.defaultItems = new ArrayList<>(wallpapers);
        this.christmasItems = christmas;
        this.yearItems = year;
    }

    public void clearSelection() {
        notifyItemChanged(selectedPosition);
        selectedPosition = -1;
        notifyItemChanged(selectedPosition);
    }

    /**
     * The selection moves before the listener runs. A row whose file is not stored yet shows no
     * check, since onBindViewHolder shows the check only once the file is ready.
     */
    private void onItemClicked(@NonNull WallpaperViewHolder holder, WallpaperItem wallpaper, View view) {
        notifyItemChanged(selectedPosition);
        selectedPosition = holder.getAdapterPosition();
        notifyItemChanged(selectedPosition);

        if (listener != null) {
            listener.onWallpaperPicked(holder.getAdapterPosition(), wallpaper.getFileName(), mode);
        }
    }

    public int getMode() {
        return mode;
    }

    @Override
    public void onBindViewHolder(@NonNull WallpaperViewHolder holder, int position) {
        WallpaperItem wallpaper = currentItems.get(position);
        boolean isInternalReady = false;

        // Seasonal sets have no placeholder row, so every row loads its thumbnail and checks its
        // file.
        if (mode == MODE_CHRISTMAS || mode == MODE_YEAR) {

            AppHelper.loadImageInto(context, wallpaper.getResId(), holder.thumbnail);
            isInternalReady = AppHelper.isInternalFileReady(context, wallpaper.getFileName());

            if (selectedPosition != position)
                holder.selectedIcon.setVisibility(View.GONE);
            else
                holder.selectedIcon.setVisibility(isInternalReady ? View.VISIBLE : View.GONE);
        } else {

            // In default mode row 0 holds resource id 0, so it is neither loaded nor checked and
            // never shows a check.
            if (position > 0) {
                AppHelper.loadImageInto(context, wallpaper.getResId(), holder.thumbnail);
                isInternalReady = AppHelper.isInternalFileReady(context, wallpaper.getFileName());
            }

            if (selectedPosition != position || position <= 0)
                holder.selectedIcon.setVisibility(View.GONE);
            else
                holder.selectedIcon.setVisibility(isInternalReady ? View.VISIBLE : View.GONE);
        }

        if (position == 0 && mode == MODE_DEFAULT) {
            // Set up customize wallpaper
            GradientDrawable customWallpaperShape = (GradientDrawable) holder.customizeIcon.getBackground();
            customWallpaperShape.setColor(context.getResources().getColor(R.color.colorCustomWallpaper));
            holder.customizeIcon.setVisibility(View.VISIBLE);
            holder.thumbnail.setVisibility(View.GONE);
            holder.downloadFrame.setVisibility(View.GONE);
        } else {
            // Set up wallpaper thumbnail
            holder.customizeIcon.setVisibility(View.GONE);
            holder.thumbnail.setVisibility(View.VISIBLE);

            // A file that is not stored shows the download frame: the spinner on the row equal to
            // loadingPosition, the arrow on all others.
            if (!isInternalReady) {
                holder.downloadFrame.setVisibility(View.VISIBLE);
                boolean isLoading = loadingPosition == position;
                holder.downloadArrow.setVisibility(isLoading ? View.GONE : View.VISIBLE);
                holder.downloadProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
            } else {
                holder.downloadFrame.setVisibility(View.GONE);
            }
        }

        // The handler captures the bound item, so the file name it reports is the one shown when
        // the row was bound.
        holder.itemView.setOnClickListener((view) -> onItemClicked(holder, wallpaper, view));
    }

    @Override
    public WallpaperAdapter.WallpaperViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.custom_row_wallpaper_picker, viewGroup, false);
        return new WallpaperAdapter.WallpaperViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return currentItems.size();
    }

    public static class WallpaperViewHolder extends RecyclerView.ViewHolder {

        ShapeableImageView thumbnail;
        ImageView selectedIcon;
        ImageView customizeIcon;
        FrameLayout downloadFrame;
        ImageView downloadArrow;
        ProgressBar downloadProgress;

        public WallpaperViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.imv_row_wallpaper_view_note);
            selectedIcon = itemView.findViewById(R.id.imv_row_selected_wallpaper_view_note);
            customizeIcon = itemView.findViewById(R.id.imv_row_wallpaper_customize_view_note);
            downloadFrame = itemView.findViewById(R.id.frame_download_wallpaper);
            downloadArrow = itemView.findViewById(R.id.imv_arrow_download_wallpaper);
            downloadProgress = itemView.findViewById(R.id.progress_bar_download_wallpaper);
        }
    }

    public interface OnWallpaperPickListener {
        void onWallpaperPicked(int position, String fileName, int mode);
    }

    public void setOnWallpaperPickListener(OnWallpaperPickListener listener) {
        this.listener = listener;
    }

    /**
     * notifyDataSetChanged is used because the item count can change, for example from the
     * dialog's 56 default rows to its 9 Christmas rows. A value matching none of the three
     * constants still sets mode and rebinds but leaves the list contents as they were.
     */
    public void setMode(int mode) {
        this.mode = mode;
        if (mode == MODE_DEFAULT) {
            currentItems.clear();
            currentItems.addAll(defaultItems);
        } else if (mode == MODE_CHRISTMAS) {
            currentItems.clear();
            currentItems.addAll(christmasItems);
        } else if (mode == MODE_YEAR) {
            currentItems.clear();
            currentItems.addAll(yearItems);
        }

        notifyDataSetChanged();
    }

    /**
     * The old and the new row are notified, so -1 after a failed download takes the spinner away.
     */
    public void setLoadingPosition(int loadingPosition) {
        notifyItemChanged(this.loadingPosition);
        this.loadingPosition = loadingPosition;
        notifyItemChanged(this.loadingPosition);
    }

    /**
     * The old and the new row are notified, so the old row loses its check.
     */
    public void setSelectedPosition(int selectedPosition) {
        notifyItemChanged(this.selectedPosition);
        this.selectedPosition = selectedPosition;
        notifyItemChanged(selectedPosition);
    }
}
