/*
 * Lists the stored labels in a RecyclerView, each row showing a title and a colour-tinted icon,
 * and lets the user edit, recolour or delete them. A row's settings button opens a popup menu. Its
 * edit entry builds a text dialog whose positive button hands off to EditClickListener and
 * EditTransactionCallback, and delete runs a transaction that also removes the id from notes. All
 * writes go through the realm held here, which the helper classes read directly. Row clicks go to
 * an optional LabelClickListener, and stable ids equal label ids, so each holder can recover its
 * label.
 */
package com.belnedor.penta.pentanote.label;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnedor.penta.pentanote.R;

import model.Label;
import model.Note;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class LabelAdapter extends RealmRecyclerViewAdapter<Label, LabelAdapter.LabelViewHolder> {

    /**
     * Package-visible so that EditClickListener can open its transaction on this same realm. The
     * adapter never opens or closes it.
     */
    Realm realm;
    private Context context;
    /**
     * Stays null until setClickListener is called, and row clicks are ignored while it is null.
     */
    private LabelAdapter.LabelClickListener clickListener;
    private FirebaseAnalytics analytics;

    public LabelAdapter(Context context, @Nullable OrderedRealmCollection<Label> data, boolean autoUpdate, Realm realm, FirebaseAnalytics analytics) {
        super(data, autoUpdate);
        this.realm = realm;
        this.context = context;
        this.analytics = analytics;
        // With stable ids, RecyclerView ties each holder to getItemId, so
        // LabelViewHolder.getItemId() returns the label id that the popup menu acts on.
        setHasStableIds(true);
    }

    /**
     * Logs an analytics event named eventName with a single string parameter, btn_id, set to
     * btnId.
     */
    private void logEvent(String btnId, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("btn_id", btnId);
        analytics.logEvent(eventName, bundle);
    }

    /**
     * Deletes the label with this id in one transaction; an unknown id deletes nothing. The id is
     * taken off every note, trashed ones included, in the same transaction, so a later label given
     * the same id (max + 1) does not show up on them.
     */
    public void deleteLabel(long id) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                Label label = realm.where(Label.class).equalTo("id", id).findFirst();
                if (label != null) {
                    label.deleteFromRealm();
                }

                RealmResults<Note> notes = realm.where(Note.class).findAll();
                // With no notes there are no ids to strip, so the transaction ends after the label
                // deletion.
                if (notes.isEmpty()) return;
                for (Note n : notes) {
                    // Boxing to Integer selects List.remove(Object), which removes a value. A
                    // primitive int would call remove(int) and drop the element at that index
                    // instead. For id 3, only the first entry equal to 3 is removed.
                    n.getLabelIds().remove(Integer.valueOf((int) id));
                }
                realm.copyToRealmOrUpdate(notes);
            }
        });
    }

    /**
     * Opens a dialog prefilled with the label's title. Nothing is saved until the positive button
     * fires EditClickListener, and the negative button only dismisses the dialog.
     */
    public void showEditDialog(long labelId) {
        Label label = realm.where(Label.class).equalTo("id", labelId).findFirst();
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.DialogTheme));
        final EditText editText = new EditText(context);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // Horizontal margin for the text field, in pixels, because setMargins takes pixel values.
        int margin = 60;
        params.setMargins(margin, 0, margin, 0);
        editText.setText(label.getTitle());

        linearLayout.addView(editText, params);
        builderSingle.setView(linearLayout);

        builderSingle.setTitle(context.getResources().getString(R.string.dialog_menu_title_edit_item))
                .setNegativeButton(context.getResources().getString(R.string.dialog_btn_negative_edit_item),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                ).setPositiveButton(context.getResources().getString(R.string.dialog_btn_positive_edit_item),
                new EditClickListener(this, label, editText));
        AlertDialog dialog = builderSingle.create();
        // The dialog's buttons exist only once it has been shown, so their colours are set after
        // show().
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorBlack));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorBlack));

        editText.addTextChangedListener(new TextWatcher() {
            // Titles are capped at 60 characters by cutting the text back whenever it grows
            // longer.
            private int maxLength = 60;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = s.length();
                if (length > maxLength) {
                    // setText calls this watcher again, but the text is then exactly maxLength
                    // long, so the check fails and the recursion stops. For example, pasting 75
                    // characters keeps the first 60 and puts the cursor at position 60.
                    editText.setText(s.subSequence(0, maxLength));
                    editText.setSelection(maxLength);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onBindViewHolder(@NonNull final LabelViewHolder holder, int position) {
        Label label = getItem(position);

        holder.label.setText(label.getTitle());
        // SRC_ATOP paints the label colour only over the icon's opaque pixels, so the icon keeps
        // its shape.
        holder.labelIcon.setColorFilter(label.getColor(), PorterDuff.Mode.SRC_ATOP);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    // The position is read at click time rather than captured at bind time,
                    // because items may have moved since binding.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });

    }

    @NonNull
    @Override
    public LabelViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_row_label, parent, false);
        return new LabelViewHolder(view);
    }

    public void showPopupMenu(long labelId, View view) {
        Context wrapper = new androidx.appcompat.view.ContextThemeWrapper(context, R.style.PopupTheme);
        PopupMenu popupMenu = new PopupMenu(wrapper, view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu_label, popupMenu.getMenu());

        // API 29 added a public setForceShowIcon. Below that level the same switch is reached by
        // reflection on PopupMenu's internal popup helper; if anything throws, the trace is
        // printed and the menu shows without icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            popupMenu.setForceShowIcon(true);
        } else {
            Field field;
            try {
                field = PopupMenu.class.getDeclaredField("mPopup");
                field.setAccessible(true);
                Object popupHelper = field.get(popupMenu);
                Method forceShowIcon = popupHelper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class);
                forceShowIcon.invoke(popupHelper, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.edit_item_label) {
                    showEditDialog(labelId);
                    logEvent("edit_label", "EditLabel");

                } else if (item.getItemId() == R.id.delete_item_label) {
                    deleteLabel(labelId);
                    logEvent("delete_label", "DeleteLabel");
                }
                // Returning true marks the click as handled for every item, including items
                // matching neither id.
                return true;
            }
        });
        popupMenu.show();
    }

    public void setClickListener(LabelAdapter.LabelClickListener itemClickListener) {
        this.clickListener = itemClickListener;
    }

    /**
     * Recolours the label at this adapter position and redraws that row. The item is fetched
     * before the transaction, so the position must be valid when this is called.
     */
    public void updateItemColor(int position, int color) {
        final Label label = getItem(position);
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(@NonNull Realm realm) {
                label.setColor(color);
                realm.copyToRealmOrUpdate(label);
                notifyItemChanged(position);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // The stable id is the label's own id, which both RecyclerView and LabelViewHolder.onClick
        // rely on.
        return getItem(position).getId();
    }

    public class LabelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView label;
        ImageView settingButton, labelIcon;

        public LabelViewHolder(@NonNull View itemView) {
            super(itemView);

            label = itemView.findViewById(R.id.tv_label_item);
            settingButton = itemView.findViewById(R.id.imv_setting_label);
            labelIcon = itemView.findViewById(R.id.imv_label);
            // Only the settings button gets this listener; whole-row clicks are wired up in
            // onBindViewHolder.
            settingButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imv_setting_label) {
                // getItemId() here returns the holder's stable id, which is the label id from
                // LabelAdapter.getItemId.
                showPopupMenu(getItemId(), v);
            }
        }
    }

    public interface LabelClickListener {
        void onItemClick(int position);
    }
}
