/*
 * Lists notes from a Realm collection as cards drawn in the trash color, with a long-press context
 * menu to restore a note by clearing its trash flag or to delete it for good. The adapter is built
 * with auto-update on, so the Realm transactions in NoteViewHolder change the data and the list
 * refreshes from the collection's change notifications, with no notify calls here. Stable ids are
 * note ids, which is how a holder's getItemId finds the note to change. Each bind shows the date
 * and body, up to two colored labels plus a count of the rest, and text sizes chosen from the font
 * preference.
 */
package app.notes.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.settings.fontSize.FontSizeActivity;

import model.CheckListItem;
import model.Label;
import model.Note;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.AppHelper;

public class NoteListAdapter extends RealmRecyclerViewAdapter<Note, NoteListAdapter.NoteViewHolder> {
    private final Context context;
    private final Realm realm;
    /**
     * Font preference file. defaultFont is read again on every bind, so a changed setting shows up
     * as rows rebind.
     */
    private SharedPreferences prefs;

    /**
     * Declared as an inner, not static, class so it can use the adapter's context and realm. It
     * registers itself as the row's context-menu listener and as the click listener for both menu
     * items.
     */
    public class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {
        public final TextView titleView;
        public final TextView bodyView;
        public final TextView dateView;
        public final CardView cardView;
        public final TextView label1View;
        public final TextView label2View;
        public final TextView labelMoreView;
        public Note note;

        public NoteViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.tv_title);
            bodyView = v.findViewById(R.id.tv_body);
            dateView = v.findViewById(R.id.tv_date);
            cardView = v.findViewById(R.id.cardView);
            label1View = v.findViewById(R.id.tv_label1_list);
            label2View = v.findViewById(R.id.tv_label2_list);
            labelMoreView = v.findViewById(R.id.tv_label_more_list);

            v.setOnCreateContextMenuListener(this);
        }

        // Delete the note permanently
        private void deleteNote(final long id) {
            // executeTransaction runs the block on this realm and commits it before returning. The
            // null check covers a note that no longer exists.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm bgRealm) {
                    final Note result = bgRealm.where(Note.class)
                            .equalTo("id", id)
                            .findFirst();

                    if (result!=null) result.deleteFromRealm();
                }
            });
        }

        // Move back out of the trash
        private void restoreNote(final long id) {
            // Only the trash flag changes, inside one transaction; the note keeps its id and
            // content.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm bgRealm) {
                    final Note result = bgRealm.where(Note.class)
                            .equalTo("id", id)
                            .findFirst();

                    if (result != null) {
                        result.setTrash(false);
                        bgRealm.copyToRealmOrUpdate(result);
                    }
                }
            });
        }
        // Add Menu context
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Item ids 0 and 1 are the values onMenuItemClick switches on.
            MenuItem mRestore = menu.add(Menu.NONE, 0, Menu.NONE, context.getResources().getString(R.string.context_restore));
            MenuItem mDelete = menu.add(Menu.NONE, 1, Menu.NONE, context.getResources().getString(R.string.context_delete));
            mRestore.setOnMenuItemClickListener(this);
            mDelete.setOnMenuItemClickListener(this);
        }

        // Handle the item clicks
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case 0:
                    // The holder's getItemId() returns the stable id, which getItemId(position)
                    // below sets to the note's id, so each action targets the note in this row.
                    // Any other item id returns false, leaving the click unhandled.
                    restoreNote(getItemId());
                    return true;
                case 1:
                    deleteNote(getItemId());
                    return true;
            }
            return false;
        }
    }

    public NoteListAdapter(Context context, OrderedRealmCollection<Note> notes, Realm realm) {
        // true turns on auto-update, so the adapter follows Realm changes to the collection by
        // itself.
        super(notes, true);
        this.context = context;
        this.realm = realm;

        prefs = context.getSharedPreferences("PREFS_FONT", Context.MODE_PRIVATE);

        // Without stable ids, a holder's getItemId would not return the note id that the context
        // menu actions rely on.
        setHasStableIds(true);
    }

    /**
     * When plain is false, the text is parsed as HTML and only the characters are kept, since
     * toString drops the spans; then leading and trailing whitespace is trimmed.
     */
    private String formatBody(String text, boolean plain) {
        // Return text if plain (no need for formatting)
        if (plain) {
            return text;
        }
        // Remove HTML tags from text
        CharSequence sequence = AppHelper.htmlToSpannable(null, text);
        return sequence.toString().trim();
    }

    @Override
    public void onBindViewHolder(final NoteViewHolder holder, int position) {

        // When getItem returns null, the row's views are left as the holder last had them.
        Note obj = getItem(position);
        holder.note = obj;
        if (obj != null) {
            // getDate is in seconds and is multiplied by 1000 for Date. HH gives a 24-hour clock,
            // and the a marker is still appended after it.
            final String date = new SimpleDateFormat("dd/MM/yyyy HH:mm a", Locale.US)
                    .format(new Date(obj.getDate() * 1000));

            holder.titleView.setText(obj.getTitle());
            holder.dateView.setText(date);
            // Every card gets colorTrash, whatever note it shows.
            holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorTrash));

            // There are three body cases. A non-checklist note with no font style shows its body
            // as stored. A checklist shows one bullet line per item. A non-checklist note with a
            // font style goes through formatBody.
            if (!obj.isCheckList() && obj.getFontStyle() == null) {
                holder.bodyView.setText(obj.getBody());
            } else if (obj.isCheckList()) {
                StringBuilder checklistText = new StringBuilder();
                RealmList<CheckListItem> items = obj.getCheckListItems();
                for (int i = 0; i < obj.getCheckListItems().size(); i++) {
                    // Example: items Milk and Eggs give a bullet with Milk, a newline, then a
                    // bullet with Eggs, with no newline after the last item; an empty checklist
                    // shows an empty body.
                    checklistText.append("\u2022 ").append(items.get(i).getText());
                    if (!(i == obj.getCheckListItems().size() - 1)) checklistText.append("\n");
                }
                holder.bodyView.setText(checklistText.toString());
            } else {
                // In this branch getFontStyle is non-null, so plainText is false and formatBody
                // strips the markup.
                boolean plainText = obj.getFontStyle() == null;
                holder.bodyView.setText(formatBody(obj.getBody(), plainText));
            }

            // Setting 2 is the default. Values 1 to 4 pick noteTextFontSizes[0] to [3], and any
            // other value keeps the index 1 size and the gap of 2 set just below.
            int defaultFont = prefs.getInt("defaultFont", 2);


            int textFontSize = FontSizeActivity.noteTextFontSizes[1];
            // Labels and date are set smaller than title and body, by a gap that grows with the
            // setting: 1, 2, 4 or 6 for settings 1 to 4. Example: setting 3 uses
            // noteTextFontSizes[2] for text and that value minus 4 for labels and date.
            int subtitleFontSize = textFontSize - 2;

            if (defaultFont == 1) {
                textFontSize = FontSizeActivity.noteTextFontSizes[0];
                subtitleFontSize = textFontSize - 1;
            } else if (defaultFont == 2) {
                textFontSize = FontSizeActivity.noteTextFontSizes[1];
                subtitleFontSize = textFontSize - 2;
            } else if (defaultFont == 3) {
                textFontSize = FontSizeActivity.noteTextFontSizes[2];
                subtitleFontSize = textFontSize - 4;
            } else if (defaultFont == 4) {
                textFontSize = FontSizeActivity.noteTextFontSizes[3];
                subtitleFontSize = textFontSize - 6;
            }
            // setTextSize with a bare number treats it as sp.
            holder.titleView.setTextSize(textFontSize);
            holder.bodyView.setTextSize(textFontSize);

            holder.label1View.setTextSize(subtitleFontSize);
            holder.label2View.setTextSize(subtitleFontSize);
            holder.labelMoreView.setTextSize(subtitleFontSize);
            holder.dateView.setTextSize(subtitleFontSize);
            // A note with no label ids hides all three label views. They are hidden explicitly
            // because a recycled holder may still show labels from another note.
            if (obj.getLabelIds().isEmpty() || obj.getLabelIds().size() <= 0) {
                holder.label1View.setVisibility(View.GONE);
                holder.label2View.setVisibility(View.GONE);
                holder.labelMoreView.setVisibility(View.GONE);
            } else {
                Integer[] arrayId = obj.getLabelIds().toArray(new Integer[obj.getLabelIds().size()]);
                // Only labels that still exist come back, sorted by id, so the two shown labels
                // are always the two with the lowest ids.
                RealmResults<Label> results = realm.where(Label.class).in("id", arrayId).sort("id", Sort.ASCENDING).findAll();
                if (!results.isEmpty()) {
                    // Each count case sets all three visibilities itself, so nothing left over
                    // from a recycled row stays visible.
                    if (results.size() == 1) {
                        holder.label1View.setVisibility(View.VISIBLE);
                        holder.label2View.setVisibility(View.GONE);
                        holder.labelMoreView.setVisibility(View.GONE);

                        String labelText1;
                        labelText1 = results.first().getTitle();
                        // Titles longer than 20 characters are cut to their first 17 plus three
                        // dots. For example, a 25-character title shows as 17 + 3 = 20 characters.
                        if (labelText1.length() > 20) {
                            labelText1 = labelText1.substring(0, 17) + "...";
                            holder.label1View.setText(labelText1);
                        } else {
                            holder.label1View.setText(labelText1);
                        }
                        // A rectangle with a 30-pixel corner radius, filled with the label's
                        // color, forms the rounded background behind the label text.
                        GradientDrawable drawable1 = new GradientDrawable();
                        drawable1.setShape(GradientDrawable.RECTANGLE);
                        drawable1.setCornerRadius(30);
                        drawable1.setColor(results.first().getColor());
                        holder.label1View.setBackground(drawable1);
                    }

                    if (results.size() == 2) {
                        holder.label1View.setVisibility(View.VISIBLE);
                        holder.label2View.setVisibility(View.VISIBLE);
                        holder.labelMoreView.setVisibility(View.GONE);

                        String labelText1, labelText2;
                        labelText1 = results.first().getTitle();
                        if (labelText1.length() > 20) {
                            labelText1 = labelText1.substring(0, 17) + "...";
                        }
                        labelText2 = results.get(1).getTitle();
                        if (labelText2.length() > 20) {
                            labelText2 = labelText2.substring(0, 17) + "...";
                        }

                        holder.label1View.setText(labelText1);
                        holder.label2View.setText(labelText2);

                        GradientDrawable drawable1 = new GradientDrawable();
                        drawable1.setShape(GradientDrawable.RECTANGLE);
                        drawable1.setCornerRadius(30);
                        drawable1.setColor(results.first().getColor());
                        holder.label1View.setBackground(drawable1);

                        GradientDrawable drawable2 = new GradientDrawable();
                        drawable2.setShape(GradientDrawable.RECTANGLE);
                        drawable2.setCornerRadius(30);
                        drawable2.setColor(results.get(1).getColor());
                        holder.label2View.setBackground(drawable2);
                    }

                    if (results.size() > 2) {
                        holder.label1View.setVisibility(View.VISIBLE);
                        holder.label2View.setVisibility(View.VISIBLE);
                        holder.labelMoreView.setVisibility(View.VISIBLE);

                        // The extra label counts only the labels not shown; for example, 5 labels
                        // show two titles and a count of 3.
                        int moreLabel = results.size() - 2;
                        holder.labelMoreView.setText(context.getResources().getString(R.string.more_label, moreLabel));

                        String labelText1, labelText2;
                        labelText1 = results.first().getTitle();
                        if (labelText1.length() > 20) {
                            labelText1 = labelText1.substring(0, 17) + "...";
                        }

                        labelText2 = results.get(1).getTitle();
                        if (labelText2.length() > 20) {
                            labelText2 = labelText2.substring(0, 17) + "...";
                        }

                        holder.label1View.setText(labelText1);
                        holder.label2View.setText(labelText2);

                        GradientDrawable drawable1 = new GradientDrawable();
                        drawable1.setShape(GradientDrawable.RECTANGLE);
                        drawable1.setCornerRadius(30);
                        drawable1.setColor(results.first().getColor());
                        holder.label1View.setBackground(drawable1);

                        GradientDrawable drawable2 = new GradientDrawable();
                        drawable2.setShape(GradientDrawable.RECTANGLE);
                        drawable2.setCornerRadius(30);
                        drawable2.setColor(results.get(1).getColor());
                        holder.label2View.setBackground(drawable2);
                    }
                } else {
                    // Label ids can point at labels that are no longer stored; with no match at
                    // all, the row shows no labels.
                    holder.label1View.setVisibility(View.GONE);
                    holder.label2View.setVisibility(View.GONE);
                    holder.labelMoreView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public NoteViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_row_note, parent, false);
        return new NoteViewHolder(itemView);
    }

    @Override
    public long getItemId(final int position) {
        // The note's id becomes the stable id that NoteViewHolder.getItemId passes to restoreNote
        // and deleteNote.
        return getItem(position).getId();
    }
}
