/*
 * Holds templates as a list of TemplateItem, either shared with the caller or read from Realm in
 * id order, and shows them through an inner adapter that reads that list directly. A row tap goes
 * through selectTemplate, which notifies whichever of the view model and the listener is set and
 * then closes the sheet. Deleting only posts the id to the view model. Afterwards the row count
 * follows whatever the caller's list holds, and the empty message is refreshed to match.
 */
package template;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.belnedor.penta.pentanote.R;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import io.realm.Sort;
import model.TemplateRecord;

/**
 * Lists the stored templates. The template screen builds it with its view model and list: a pick
 * goes to the view model, and a template can be deleted there. The editor builds it with its Realm:
 * a pick hands the template's body to the listener.
 */
public class TemplateDialog extends BottomSheetDialog {

    public interface OnTemplateSelectedListener {
        void onTemplateSelected(String body);
    }

    /**
     * Null when the dialog is built from Realm; whether it is set decides if delete buttons show.
     */
    private TemplateViewModel viewModel;
    /**
     * Read by the adapter at every bind and count, so changes the caller makes show up after
     * notifyDataSetChanged.
     */
    private List<TemplateItem> templates;
    private OnTemplateSelectedListener templateListener;
    private TextView emptyText;

    public TemplateDialog(Context context, TemplateViewModel viewModel, List<TemplateItem> templates) {
        super(context);
        this.viewModel = viewModel;
        this.templates = templates;
    }

    public TemplateDialog(Context context, Realm realm) {
        super(context);
        templates = new ArrayList<>();
        // Ascending id order keeps the list order stable between openings; ids are cast to int
        // because TemplateItem holds an int id.
        for (TemplateRecord t : realm.where(TemplateRecord.class).sort("id", Sort.ASCENDING).findAll()) {
            templates.add(new TemplateItem((int) t.getId(), t.getTitle(), t.getBody()));
        }
    }

    /**
     * Read only at tap time, so it may be set any time before a row is tapped; without a listener,
     * the Realm-built dialog just closes on a tap.
     */
    public void setTemplateListener(OnTemplateSelectedListener templateListener) {
        this.templateListener = templateListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_template);
        emptyText = findViewById(R.id.tv_empty_template_dialog);
        RecyclerView recyclerView = findViewById(R.id.recycler_view_template_dialog);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(new TemplateAdapter());
        // Shows the message at once when there are no templates.
        showEmptyText();
    }

    private void showEmptyText() {
        emptyText.setVisibility(templates.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Both callbacks are null-checked, so either construction path works here, and dismiss always
     * follows the pick.
     */
    private void selectTemplate(TemplateItem template) {
        if (viewModel != null) {
            viewModel.selectTemplate(template);
        }
        if (templateListener != null) {
            templateListener.onTemplateSelected(template.getBody());
        }
        dismiss();
    }

    private class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {

        @NonNull
        @Override
        public TemplateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.custom_row_template, parent, false);
            return new TemplateViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TemplateViewHolder holder, int position) {
            TemplateItem template = templates.get(position);
            holder.title.setText(template.getTitle());
            // A blank title hides its view so the body sits at the top of the row.
            holder.title.setVisibility(template.getTitle().isEmpty() ? View.GONE : View.VISIBLE);
            holder.body.setText(template.getBody());
            holder.itemView.setOnClickListener(view -> selectTemplate(template));
            // Only the template screen manages templates; the editor just picks one.
            holder.delete.setVisibility(viewModel != null ? View.VISIBLE : View.GONE);
            holder.delete.setOnClickListener(view -> {
                // The screen's observer removes the template from the shared list.
                viewModel.deleteTemplate(template.getId());
                // LiveData.setValue notifies active observers synchronously, so while the screen's
                // observer is active, the list is already shorter when the adapter redraws.
                notifyDataSetChanged();
                showEmptyText();
            });
        }

        @Override
        public int getItemCount() {
            return templates.size();
        }

        class TemplateViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView body;
            ImageView delete;

            TemplateViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.tv_title_row_template);
                body = view.findViewById(R.id.tv_body_row_template);
                delete = view.findViewById(R.id.imv_delete_row_template);
            }
        }
    }
}
