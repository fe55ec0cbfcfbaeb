/*
 * A RecyclerView adapter over a Realm collection of labels. Which labels are selected is kept only
 * in the RealmList of ids handed to the constructor, and the adapter changes that list in place,
 * so the caller sees every toggle. Each tap on a row flips one id in that list, logs an analytics
 * event and rebinds that row, whose check box is then redrawn from the list.
 */
package adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnedor.penta.pentanote.R;

import model.Label;

import io.realm.OrderedRealmCollection;
import io.realm.RealmList;
import io.realm.RealmRecyclerViewAdapter;

import java.util.ArrayList;

/**
 * Shows every label with a check box. The ticked label ids are kept in the list handed in, in the
 * order they were ticked, and read back through getSelectedLabelIds.
 */
public class LabelSelectionAdapter extends RealmRecyclerViewAdapter<Label, LabelSelectionAdapter.LabelSelectionViewHolder> {

    private Context context;
    /**
     * The caller's own list. toggle checks contains before adding, so an id is never added twice.
     */
    private RealmList<Integer> selectedIds;
    private FirebaseAnalytics analytics;

    public LabelSelectionAdapter(Context context, @Nullable OrderedRealmCollection<Label> data, boolean autoUpdate,
                                 RealmList<Integer> selectedIds, FirebaseAnalytics analytics) {
        super(data, autoUpdate);
        this.context = context;
        this.selectedIds = selectedIds;
        this.analytics = analytics;
        // The stable ids are the label ids supplied by getItemId, so a row keeps its id when
        // labels are reordered.
        setHasStableIds(true);
    }

    public ArrayList<Integer> getSelectedLabelIds() {
        // Returns a copy, so changes the caller makes to it do not reach the adapter's selection.
        return new ArrayList<>(selectedIds);
    }

    @NonNull
    @Override
    public LabelSelectionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_row_label_selection, parent, false);
        return new LabelSelectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LabelSelectionViewHolder holder, int position) {
        Label label = getItem(position);
        holder.title.setText(label.getTitle());
        holder.labelIcon.setColorFilter(label.getColor(), PorterDuff.Mode.SRC_ATOP);
        // The check box is always set from selectedIds and never from its own state, because
        // ViewHolders are reused across labels.
        holder.checkBox.setChecked(selectedIds.contains(label.getId()));
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    private void toggle(int labelId) {
        Bundle bundle = new Bundle();
        if (selectedIds.contains(labelId)) {
            // Boxing is needed so the remove(Object) overload runs. With a plain int, id 3 would
            // instead remove the element at index 3.
            selectedIds.remove(Integer.valueOf(labelId));
            bundle.putString("btn_id", "unselect_label");
        } else {
            selectedIds.add(labelId);
            bundle.putString("btn_id", "select_label");
        }
        // One "SelectLabel" event per tap; btn_id tells a select from an unselect.
        analytics.logEvent("SelectLabel", bundle);
    }

    /**
     * A tap anywhere on the row, check box included, flips the label's selection.
     */
    public class LabelSelectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        ImageView labelIcon;
        CheckBox checkBox;

        public LabelSelectionViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_label_selection_item);
            labelIcon = itemView.findViewById(R.id.imv_label_selection);
            checkBox = itemView.findViewById(R.id.checkbox_label_selection);
            itemView.setOnClickListener(this);
            // The check box gets the same listener because it handles its own clicks, which would
            // otherwise never reach the row.
            checkBox.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // NO_POSITION comes up while the row is being removed or before the layout has
            // settled. Toggling then could hit the wrong label, so the tap is ignored.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            toggle(getItem(position).getId());
            // The check box may already have flipped itself on the tap. Rebinding sets it from
            // selectedIds, so it always ends up matching the list.
            notifyItemChanged(position);
        }
    }
}
