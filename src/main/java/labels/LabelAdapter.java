/*
 * Inflates one custom_chip_label view per label and fills it from the Realm collection the base
 * adapter holds. With autoUpdate on, the base adapter refreshes the rows when that collection
 * changes.
 */
package labels;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.R;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import model.Label;

/**
 * The chips of a note's labels in the editors: each chip shows the label's title beside a dot in
 * the label's colour. The editors hand it the note's labels through updateData.
 */
public class LabelAdapter extends RealmRecyclerViewAdapter<Label, LabelAdapter.ChipHolder> {

    /**
     * Source of the inflater for the chip views.
     */
    private final Context context;

    public LabelAdapter(Context context, @Nullable OrderedRealmCollection<Label> data, boolean autoUpdate) {
        super(data, autoUpdate);
        this.context = context;
    }

    @NonNull
    @Override
    public ChipHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_chip_label, parent, false);
        return new ChipHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ChipHolder holder, int position) {
        // getItem gives null when the collection is null or no longer valid. Such a row keeps
        // whatever it showed before.
        Label label = getItem(position);
        if (label == null)
            return;
        holder.title.setText(label.getTitle());
        // SRC_ATOP paints the label color only over the dot image's visible pixels, so the dot
        // keeps its shape.
        holder.dot.setColorFilter(label.getColor(), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Caches the chip's title and dot views so that binding doesn't look them up again.
     */
    static class ChipHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView dot;

        ChipHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_chip_label);
            dot = itemView.findViewById(R.id.imv_chip_label);
        }
    }
}
