/*
 * Shows a live Realm list of notes as cards and turns taps and long-presses on a card into note
 * actions. onBindViewHolder fills each row from its Note: the masked or plain text, the date,
 * colours for the current dark mode, up to two label chips, and icons read from the pin and
 * biometric SharedPreferences. The view holder keeps the bound note and uses the adapter's Realm,
 * preferences and listeners for its actions: open, clone, trash, move to top, encrypt, biometric
 * lock, status-bar pin, copy, share, widget and QR code. Each popup action is logged to analytics,
 * and the note id comes from the stable item id.
 */
package com.belnedor.penta.pentanote.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.editor.checklist.CheckListActivity;
import com.belnedor.penta.pentanote.editor.text.EditorActivity;
import com.belnedor.penta.pentanote.settings.fontSize.FontSizeActivity;
import com.belnedor.penta.pentanote.widget.CustomWidgetActivity;

import app.calendar.CalendarDialog;
import model.NoteData;
import encryption.EncryptDialog;
import model.CheckListItem;
import model.Label;
import model.Note;
import qrcode.NoteQrDialog;
import app.util.AppHelper;
import app.util.WarningDialog;

import io.realm.OrderedRealmCollection;
import io.realm.RealmList;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Realm;
import io.realm.Sort;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Passing true to the RealmRecyclerViewAdapter base turns on auto-update, so Realm changes to the
 * collection refresh the list without this class having to notify it.
 */
public class NoteListAdapter extends RealmRecyclerViewAdapter<Note, NoteListAdapter.NoteViewHolder> {

    /**
     * pinPrefs stores "pinId" + noteId for notes pinned to the status bar, and biometricPrefs
     * stores "key_biometric" + noteId for locked notes. fontPrefs holds "defaultFont", and
     * notePrefs is handed to AppHelper's widget lookups.
     */
    private SharedPreferences pinPrefs, fontPrefs, notePrefs, biometricPrefs;
    /**
     * In the first constructor this is the same object as activity. In the read-only constructor
     * it is the application context, while activity keeps the passed Activity.
     */
    private Context context;
    private Realm realm;
    /**
     * Only the read-only constructor sets this. It is passed to each holder, which then drops the
     * long-press menu and routes taps to selectNote instead of the editor.
     */
    private boolean readOnly = false;
    private FirebaseAnalytics analytics;
    /**
     * Set during each bind that has labels: 10 in grid mode and 20 in list mode. Label titles
     * longer than this are cut to fit.
     */
    private int maxLabelLength;
    private OnPinRequestListener pinRequestListener;
    private OnNoteChangedListener changeListener;
    private OnNoteOpenListener openListener;
    private Activity activity;
    /**
     * hideNote replaces the shown text with asterisks, and gridMode narrows the label chips. Both
     * are sent to the editor when a note is opened.
     */
    private boolean hideNote, gridMode;
    private boolean darkMode;
    /**
     * Used both to create the notification channel once and to build every pinned-note
     * notification, so the two must stay in step.
     */
    private String channelId = "penta_note_notification_channel";
    private String channelName = "PentaNote";
    private String channelDescription = "Get reminders for important notes";

    /**
     * Full constructor. The context is cast to Activity, so a non-Activity context throws
     * ClassCastException here. Biometric preferences come from the caller rather than being opened
     * by name.
     */
    public NoteListAdapter(Context context, OrderedRealmCollection<Note> data, Realm realm, FirebaseAnalytics analytics, boolean hideNote, boolean gridMode, SharedPreferences biometricPrefs, boolean darkMode) {
        super(data, true);
        this.context = context;
        this.activity = (Activity) context;
        this.realm = realm;
        this.pinPrefs = context.getSharedPreferences("prefs_pin", Context.MODE_PRIVATE);
        this.fontPrefs = context.getSharedPreferences("PREFS_FONT", Context.MODE_PRIVATE);
        this.biometricPrefs = biometricPrefs;
        this.notePrefs = context.getSharedPreferences("prefs_note", Context.MODE_PRIVATE);
        this.analytics = analytics;
        this.maxLabelLength = 0;
        this.hideNote = hideNote;
        this.gridMode = gridMode;
        this.darkMode = darkMode;

        // Stable ids come from getItemId, which returns the note's primary key. This lets
        // RecyclerView keep rows matched to notes across auto-updates.
        setHasStableIds(true);
    }

    /**
     * Masking is applied only while binding, so every visible row has to be rebound for the new
     * setting to show.
     */
    public void setHideNote(boolean hideNote) {
        this.hideNote = hideNote;
        // refresh display
        notifyDataSetChanged();
    }

    /**
     * Read-only variant for picking a note. It reads dark mode and the biometric preferences
     * itself and fixes grid and hide modes to false.
     */
    public NoteListAdapter(Activity context, OrderedRealmCollection<Note> data, Realm realm, FirebaseAnalytics analytics) {
        super(data, true);
        this.context = context.getApplicationContext();
        this.activity = context;
        this.realm = realm;
        this.readOnly = true;
        this.pinPrefs = this.context.getSharedPreferences("prefs_pin", Context.MODE_PRIVATE);
        this.fontPrefs = this.context.getSharedPreferences("PREFS_FONT", Context.MODE_PRIVATE);
        this.biometricPrefs = this.context.getSharedPreferences("pref_biometric_lock", Context.MODE_PRIVATE);
        this.notePrefs = this.context.getSharedPreferences("prefs_note", Context.MODE_PRIVATE);
        this.analytics = analytics;
        this.darkMode = AppHelper.isDarkModeEnabled(this.context);
        this.maxLabelLength = 0;
        this.gridMode = false;
        this.hideNote = false;

        setHasStableIds(true);
    }

    public void setPinRequestListener(OnPinRequestListener listener) {
        this.pinRequestListener = listener;
    }

    public void setChangeListener(OnNoteChangedListener listener) {
        this.changeListener = listener;
    }

    public void setOpenListener(OnNoteOpenListener listener) {
        this.openListener = listener;
    }

    /**
     * Masking wins over everything: with hideNote set, "abc" becomes "***", one asterisk per
     * character. Otherwise plain strings are returned as they are, and other text is parsed as
     * HTML, flattened to plain text and trimmed.
     */
    private String getDisplayText(String text, boolean isPlainString) {
        if (hideNote) {
            StringBuilder obscuredText = new StringBuilder();
            for (int n = 0; n < text.length(); n++) {
                obscuredText.append("*");
            }
            return obscuredText.toString();
        }

        if (isPlainString)
            return text;
        else {
            return AppHelper.htmlToSpannable(null, text).toString().trim();
        }
    }

    /**
     * Same asterisk masking as getDisplayText but with no HTML step. It is used for titles, dates,
     * labels and already-built text.
     */
    private String maskIfHidden(String text) {
        if (hideNote) {
            StringBuilder obscuredText = new StringBuilder();
            for (int n = 0; n < text.length(); n++) {
                obscuredText.append("*");
            }
            return obscuredText.toString();
        } else {
            return text;
        }
    }

    @Override
    public void updateData(OrderedRealmCollection<Note> data) {
        super.updateData(data);
    }

    /**
     * Rebinds a recycled row completely. Every view whose visibility, colour or size varies is set
     * on each branch, so nothing from a previously bound note leaks into this row.
     */
    @Override
    public void onBindViewHolder(final NoteViewHolder holder, int position) {
        final Note note = getItem(position);
        // Stored on the holder so that click and menu handlers act on whichever note is currently
        // bound to the row.
        holder.note = note;
        if (note != null) {
            //Make date format
            SimpleDateFormat sdf;
            // Locale.US keeps month abbreviations the same on every device. The pattern gives
            // abbreviated month, two-digit day, four-digit year and 24-hour time.
            sdf = new SimpleDateFormat("MMM dd yyyy HH:mm", Locale.US);
            // Note dates are stored in seconds, so they are scaled to milliseconds; for example,
            // 60 becomes 60000. The long multiplier keeps the product in long arithmetic.
            Date date = new Date(note.getDate() * 1000L);
            String strDate = sdf.format(date);

            holder.titleView.setText(maskIfHidden(note.getTitle()));
            holder.dateView.setText(maskIfHidden(strDate));
            // The two modes swap the same pair of colours. In dark mode a white note is drawn as
            // #303135 on a separate colour card; in light mode a #303135 note is drawn white on
            // the main card.
            if (darkMode) {
                // dark mode is enabled
                holder.cardView.setCardBackgroundColor(context.getResources().getColor(R.color.colorCardDark));
                // show card view for the color
                holder.darkModeCardView.setVisibility(View.VISIBLE);
                // color respecting dark mode setting
                if (note.getColor() == Color.WHITE)
                    holder.darkModeCardView.setCardBackgroundColor(Color.parseColor("#303135"));
                else {
                    // Non-white notes in dark mode get whatever colour
                    // AppHelper.getBackgroundColor returns for the stored colour and context.
                    int color = AppHelper.getBackgroundColor(note.getColor(), context);
                    holder.darkModeCardView.setCardBackgroundColor(color);
                }
                // set texts to light color
                holder.titleView.setTextColor(Color.parseColor("#e0e0e0"));
                holder.dateView.setTextColor(Color.parseColor("#e0e0e0"));
                holder.bodyView.setTextColor(Color.parseColor("#e0e0e0"));
            } else {
                // dark mode is not enabled
                holder.darkModeCardView.setVisibility(View.GONE);
                // set card views' background
                holder.cardView.setCardBackgroundColor(note.getColor() == Color.parseColor("#303135") ? Color.WHITE : note.getColor());
                holder.titleView.setTextColor(Color.parseColor("#000000"));
                holder.dateView.setTextColor(Color.parseColor("#000000"));
                holder.bodyView.setTextColor(Color.parseColor("#000000"));
            }
            // isMarked is the pinned-to-top flag set by moveNoteToTop. Only the top banner card
            // depends on it here.
            if (note.isMarked()) {
                // note is pinned to top
                holder.topCardView.setVisibility(View.VISIBLE);
            } else {
                // note is not pinned
                holder.topCardView.setVisibility(View.GONE);
            }

            // display encrypted note's body
            if (note.isEncrypted()) {
                // Encrypted bodies are shown exactly as stored, skipping checklist and HTML
                // handling, with only the hide-mode mask applied.
                holder.bodyView.setText(maskIfHidden(note.getBody()));
                holder.encryptedIcon.setVisibility(View.VISIBLE);
            } else {
                // note is not encrypted
                holder.encryptedIcon.setVisibility(View.GONE);
                // determine note type. if its a checklist, get the list items
                if (note.isCheckList()) {
                    // Checklist text comes from AppHelper as spannable text. The spans are kept
                    // only when not hidden, because masking flattens it to a string of asterisks.
                    SpannableStringBuilder listDisplay = AppHelper.buildNoteText(note.getCheckListItems());

                    if (hideNote)
                        holder.bodyView.setText(maskIfHidden(listDisplay.toString()));
                    else
                        holder.bodyView.setText(listDisplay, TextView.BufferType.SPANNABLE);

                } else {
                    // A null font style marks the body as plain text. Any set style makes
                    // getDisplayText treat the body as HTML.
                    holder.bodyView.setText(getDisplayText(note.getBody(), note.getFontStyle() == null));
                }
            }

            // checks if note is pinned to Android Status Bar
            if (pinPrefs.getLong("pinId" + note.getId(), -1) >= 0)
                holder.pinIcon.setVisibility(View.VISIBLE);
            else
                holder.pinIcon.setVisibility(View.GONE);

            // checks if note is locked with biometrics
            if (biometricPrefs.getLong("key_biometric" + note.getId(), -1) >= 0)
                holder.biometricIcon.setVisibility(View.VISIBLE);
            else
                holder.biometricIcon.setVisibility(View.GONE);

            //Get user default font
            int defaultFont = fontPrefs.getInt("defaultFont", 2);
            // Starts from the defaultFont 2 settings, which also serve as the fallback for any
            // stored value outside 1 to 4. Values 1 to 4 pick array index 0 to 3 and subtract 1,
            // 2, 4 or 6 for the subtitle size; for example, defaultFont 3 gives
            // noteTextFontSizes[2] with a subtitle 4 smaller.
            int textFontSize = FontSizeActivity.noteTextFontSizes[1];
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
            //Set font style to note
            holder.titleView.setTextSize(textFontSize);
            holder.bodyView.setTextSize(textFontSize);
            holder.label1View.setTextSize(subtitleFontSize);
            holder.label2View.setTextSize(subtitleFontSize);
            holder.labelMoreView.setTextSize(subtitleFontSize);
            holder.dateView.setTextSize(subtitleFontSize);

            // get labels belonging to note and display them
            if (!note.getLabelIds().isEmpty() && note.getLabelIds().size() > 0) {
                RealmResults<Label> labels;
                Integer[] selectedLabels = new Integer[note.getLabelIds().size()];

                selectedLabels = note.getLabelIds().toArray(selectedLabels);
                labels = realm.where(Label.class).in("id", selectedLabels).sort("id", Sort.ASCENDING).findAll();
                if (!labels.isEmpty()) {
                    // Truncation keeps maxLabelLength - 3 characters plus "...", so the result is
                    // exactly maxLabelLength long. In grid mode a 14-character title becomes its
                    // first 7 characters followed by "...".
                    maxLabelLength = gridMode ? 10 : 20;

                    // With one label, only the first chip is shown; the second chip and the "more"
                    // text are hidden in case the holder was recycled.
                    if (labels.size() == 1) {
                        holder.label1View.setVisibility(View.VISIBLE);
                        holder.label2View.setVisibility(View.GONE);
                        holder.labelMoreView.setVisibility(View.GONE);
                        String labelName = labels.first().getTitle();
                        labelName = labelName.length() > maxLabelLength ? labelName.substring(0, (maxLabelLength - 3)) + "..." : labelName;
                        holder.label1View.setText(maskIfHidden(labelName));

                        // Each chip gets a fresh rounded rectangle, with corner radius in pixels,
                        // filled with that label's own colour.
                        GradientDrawable bgShape1 = new GradientDrawable();
                        bgShape1.setShape(GradientDrawable.RECTANGLE);
                        bgShape1.setCornerRadius(30);
                        bgShape1.setColor(labels.first().getColor());
                        holder.label1View.setBackground(bgShape1);

                    }
                    // With two labels, both chips are shown with their own titles and colours, and
                    // the overflow text stays hidden.
                    if (labels.size() == 2) {
                        holder.label1View.setVisibility(View.VISIBLE);
                        holder.label2View.setVisibility(View.VISIBLE);
                        holder.labelMoreView.setVisibility(View.GONE);
                        String labelName1 = labels.first().getTitle();
                        labelName1 = labelName1.length() > maxLabelLength ? labelName1.substring(0, (maxLabelLength - 3)) + "..." : labelName1;
                        String labelName2 = labels.get(1).getTitle();
                        labelName2 = labelName2.length() > maxLabelLength ? labelName2.substring(0, (maxLabelLength - 3)) + "..." : labelName2;
                        holder.label1View.setText(maskIfHidden(labelName1));
                        holder.label2View.setText(maskIfHidden(labelName2));

                        GradientDrawable bgShape1 = new GradientDrawable();
                        bgShape1.setShape(GradientDrawable.RECTANGLE);
                        bgShape1.setCornerRadius(30);
                        bgShape1.setColor(labels.first().getColor());
                        holder.label1View.setBackground(bgShape1);

                        GradientDrawable bgShape2 = new GradientDrawable();
                        bgShape2.setShape(GradientDrawable.RECTANGLE);
                        bgShape2.setCornerRadius(30);
                        bgShape2.setColor(labels.get(1).getColor());
                        holder.label2View.setBackground(bgShape2);

                    }
                    // With more than two labels, the first two are shown and the rest are counted;
                    // five labels give additionalLabels 3 for the more_label string. In hide mode
                    // the count is replaced by a fixed "***".
                    if (labels.size() > 2) {
                        holder.label1View.setVisibility(View.VISIBLE);
                        holder.label2View.setVisibility(View.VISIBLE);
                        holder.labelMoreView.setVisibility(View.VISIBLE);
                        int additionalLabels = labels.size() - 2;
                        holder.labelMoreView.setText(hideNote ? "***" : context.getResources().getString(R.string.more_label, additionalLabels));

                        String labelName1 = labels.first().getTitle();
                        labelName1 = labelName1.length() > maxLabelLength ? labelName1.substring(0, (maxLabelLength - 3)) + "..." : labelName1;
                        String labelName2 = labels.get(1).getTitle();
                        labelName2 = labelName2.length() > maxLabelLength ? labelName2.substring(0, (maxLabelLength - 3)) + "..." : labelName2;
                        holder.label1View.setText(maskIfHidden(labelName1));
                        holder.label2View.setText(maskIfHidden(labelName2));

                        GradientDrawable bgShape1 = new GradientDrawable();
                        bgShape1.setShape(GradientDrawable.RECTANGLE);
                        bgShape1.setCornerRadius(30);
                        bgShape1.setColor(labels.first().getColor());
                        holder.label1View.setBackground(bgShape1);

                        GradientDrawable bgShape2 = new GradientDrawable();
                        bgShape2.setShape(GradientDrawable.RECTANGLE);
                        bgShape2.setCornerRadius(30);
                        bgShape2.setColor(labels.get(1).getColor());
                        holder.label2View.setBackground(bgShape2);

                    }
                    // Returns early so the hide-all step below is skipped. If the note's label ids
                    // match no stored Label, labels is empty, no return happens, and the chips are
                    // hidden.
                    return;
                }
            }
            // no labels to display
            holder.label1View.setVisibility(View.GONE);
            holder.label2View.setVisibility(View.GONE);
            holder.labelMoreView.setVisibility(View.GONE);
        }
    }

    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View root = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.custom_row_note, viewGroup, false);
        // The readOnly flag is passed into the holder, which decides at creation whether to attach
        // the long-press menu.
        return new NoteViewHolder(root, readOnly);
    }

    @Override
    public long getItemId(int index) {
        // The note's primary key is the stable id. Holder methods call getItemId() to get the note
        // id for preference keys, Realm queries and intents.
        return getItem(index).getId();
    }

    /**
     * Grid mode only changes label truncation length when binding, so all rows are rebound.
     */
    public void setGridMode(boolean mode) {
        this.gridMode = mode;
        notifyDataSetChanged();
    }

    /**
     * Inner, non-static class, so each holder reads the adapter's Realm, preferences, flags and
     * listeners directly. Every action works on the note field and the item id of the current
     * binding.
     */
    class NoteViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

        final TextView titleView;
        final TextView dateView;
        final TextView bodyView;
        final TextView label1View;
        final TextView label2View;
        final TextView labelMoreView;
        final CardView cardView;
        final CardView topCardView;
        final CardView darkModeCardView;
        final ImageView encryptedIcon;
        /**
         * Shown when pinPrefs holds a value of zero or more for "pinId" + id. togglePinNote stores
         * the id itself as that value.
         */
        final ImageView pinIcon;
        /**
         * Shown when biometricPrefs holds a value of zero or more for "key_biometric" + id.
         * Actions, by contrast, only test whether the key is present.
         */
        final ImageView biometricIcon;
        public Note note;

        /**
         * Filled by getNoteText(true) with start and end offset pairs of checked items, then read
         * by buildNoteData. getNoteText(false) on an unencrypted checklist replaces it with an
         * empty list.
         */
        ArrayList<Integer> checklistPositions;

        public NoteViewHolder(View itemView, boolean readOnly) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_title);
            bodyView = itemView.findViewById(R.id.tv_body);
            dateView = itemView.findViewById(R.id.tv_date);
            cardView = itemView.findViewById(R.id.cardView);
            topCardView = itemView.findViewById(R.id.cardView_top_list);
            darkModeCardView = itemView.findViewById(R.id.cardViewColorDarkMode);
            encryptedIcon = itemView.findViewById(R.id.imv_encrypted_note);
            pinIcon = itemView.findViewById(R.id.imv_pin_note);
            biometricIcon = itemView.findViewById(R.id.imv_biometric_note);
            label1View = itemView.findViewById(R.id.tv_label1_list);
            label2View = itemView.findViewById(R.id.tv_label2_list);
            labelMoreView = itemView.findViewById(R.id.tv_label_more_list);

            // Read-only holders get no popup menu at all, so menu actions are reachable only
            // through the full constructor.
            if (!readOnly) {
                itemView.setOnLongClickListener(this);
            }

            //we use the listener below to detect a click event that occurs on an item
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean isChecklist;
                    Class<?> activityClass;

                    isChecklist = note.isCheckList();

                    // Editable mode refuses biometric-locked notes first, then encrypted ones, and
                    // otherwise opens the checklist or text editor according to the note type.
                    // Read-only mode hands the note to selectNote.
                    if (!readOnly) {
                        if (biometricPrefs.contains("key_biometric" + getItemId()))
                            Toast.makeText(context, context.getResources().getString(R.string.note_locked), Toast.LENGTH_SHORT).show();
                        else {
                            if (!note.isEncrypted()) {
                                if (isChecklist)
                                    activityClass = CheckListActivity.class;
                                else
                                    activityClass = EditorActivity.class;

                                openEditor(activityClass);
                            } else
                                Toast.makeText(context, context.getResources().getString(R.string.toast_data_encrypted), Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        selectNote();
                    }
                }
            });

        }

        @Override
        public boolean onLongClick(View view) {
            showPopupMenu(view);
            // Returning true consumes the long-press, so the click listener does not also open the
            // note.
            return true;
        }

        /**
         * Asks for the notification runtime permission through Dexter. Only a grant continues to
         * togglePinNote with the same id; a denial just shows a toast. When a rationale is due,
         * the request continues without showing one.
         */
        private void requestNotificationPermission(long pinId) {
            Dexter.withContext(context)
                    .withPermission(Manifest.permission.POST_NOTIFICATIONS)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                            togglePinNote(pinId);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.notification_permission_denied),
                                    Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                            permissionToken.continuePermissionRequest();
                        }
                    }).check();
        }

        /**
         * Duplicate the note
         */
        private void cloneNote() {
            // Biometric-locked notes cannot be cloned. The check uses key presence, not the stored
            // value.
            if (biometricPrefs.contains("key_biometric" + getItemId()))
                Toast.makeText(context, context.getResources().getString(R.string.note_locked), Toast.LENGTH_SHORT).show();
            else {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // check if note is a pinned note
                        if (!note.isMarked()) {
                            // The new key is one above the highest existing note id; a maximum of
                            // 41 gives 42. The table cannot be empty here because the note being
                            // cloned is in it.
                            int newKey = realm.where(Note.class).max("id").intValue() + 1;
                            // copyFromRealm detaches a copy, so setting the new id does not touch
                            // the original managed note.
                            Note newNote = realm.copyFromRealm(note);
                            newNote.setId(newKey);

                            if (note.isCheckList()) {
                                RealmList<CheckListItem> checklistItems = new RealmList<>();
                                // Checklist items are recreated with fresh keys starting one above
                                // the current maximum. With a maximum of 10 and three items, the
                                // clone gets 11, 12 and 13, so its items are separate objects and
                                // not the original's items shared by key.
                                int newItemId = realm.where(CheckListItem.class).max("id").intValue() + 1;

                                for (CheckListItem checklistItem : note.getCheckListItems()) {
                                    CheckListItem clItem;

                                    clItem = realm.createObject(CheckListItem.class, newItemId);
                                    clItem.setText(checklistItem.getText());
                                    clItem.setChecked(checklistItem.isChecked());
                                    // increase id number
                                    newItemId++;

                                    checklistItems.add(clItem);
                                }
                                newNote.setCheckListItems(checklistItems);
                            }
                            // Inserts the detached copy under its new key. Its checklist items are
                            // the managed objects created just above.
                            realm.copyToRealmOrUpdate(newNote);

                            // Reports the original note's date with false, which separates a clone
                            // from the trash action's true.
                            if (changeListener != null)
                                changeListener.onNoteChanged(note.getDate(), false);

                        } else
                            Toast.makeText(context, context.getResources().getString(R.string.toast_clone_warning), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }

        private void copyNote() {
            if (biometricPrefs.contains("key_biometric" + getItemId()))
                Toast.makeText(context, context.getResources().getString(R.string.note_locked), Toast.LENGTH_SHORT).show();
            else {
                // Copies whatever text bodyView currently shows. That text already reflects
                // hide-mode masking, HTML flattening and checklist building from bind.
                ClipboardManager clipBoard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText(null, bodyView.getText().toString().trim());
                clipBoard.setPrimaryClip(clip);
                Toast.makeText(context, context.getResources().getString(R.string.toast_copied_note), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Creates the channel only when the system does not already have one with channelId. Every
         * pinned-note notification is posted on this channel.
         */
        private void createNotificationChannel() {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel notChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                notChannel.setDescription(channelDescription);

                notificationManager.createNotificationChannel(notChannel);
            }
        }

        private String getNoteText(boolean withBullet) {
            StringBuilder stringBuilder = new StringBuilder();

            // determine note type. If its a checklist, get the list items
            if (note.isCheckList() && !note.isEncrypted()) {
                checklistPositions = new ArrayList<>();

                // With bullets, each item gets a "• " prefix, and checked items record start and
                // end offsets. For "milk" unchecked then "eggs" checked, the text is "• milk\n•
                // eggs" and the offsets are 9 and 13.
                for (int k = 0; k < note.getCheckListItems().size(); k++) {
                    String listItem = note.getCheckListItems().get(k).getText();

                    if (withBullet) {
                        stringBuilder.append("\u2022" + " ");

                        if (note.getCheckListItems().get(k).isChecked()) {
                            checklistPositions.add(stringBuilder.length());
                            stringBuilder.append(listItem);
                            checklistPositions.add(stringBuilder.length());
                        } else {
                            stringBuilder.append(listItem);
                        }
                    } else
                        stringBuilder.append(listItem);

                    // Newlines go only between items, so the result has no trailing line break.
                    if (k != note.getCheckListItems().size() - 1) {
                        // this is not the last item, break the line
                        stringBuilder.append("\n");
                    }
                }
            } else
                stringBuilder.append(note.getBody());

            return stringBuilder.toString();
        }

        private boolean handleMenuItem(MenuItem menuItem) {
            handleMenuAction(menuItem.getItemId());
            // Always reports the click as handled, including ids that handleMenuAction ignores.
            return true;
        }

        /**
         * Pin note to top of the view
         */
        private void moveNoteToTop() {
            // Toggles the top pin. Unpinning only clears the flag. Pinning first clears the first
            // other marked note found, then sets the date to now plus 5 seconds, so the note's
            // shown date changes too.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    if (note.isMarked())
                        // pinned to top already, simply remove it
                        note.setMarked(false);
                    else {
                        // before pinning the new note, unpin the older ones
                        Note pinnedNote = realm.where(Note.class)
                                .equalTo("isMarked", true)
                                .findFirst(); // find the old pinned note and unpin it
                        if (pinnedNote != null) {
                            pinnedNote.setMarked(false);
                            realm.copyToRealmOrUpdate(pinnedNote);
                        }

                        // set time to +5sec from current time to make sure itll go first everytime
                        long newTime = (System.currentTimeMillis() / 1000) + 5;
                        note.setDate(newTime);

                        note.setMarked(true);
                    }
                    // The note is already managed here, so this call writes to the same object
                    // rather than creating a copy.
                    realm.copyToRealmOrUpdate(note);
                }
            });
        }

        /**
         * Moves a note to trash by setting a flag instead of deleting it. The note is looked up
         * again by id inside the transaction, and a missing id does nothing. Widgets showing that
         * note are refreshed after the flag is set.
         */
        private void moveNoteToTrash(long noteId) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    Note note = realm.where(Note.class)
                            .equalTo("id", noteId)
                            .findFirst();

                    if (note != null) {
                        note.setTrash(true);
                        realm.copyToRealmOrUpdate(note);

                        if (changeListener != null)
                            changeListener.onNoteChanged(note.getDate(), true);

                        AppHelper.refreshWidgetsByPosition(context, notePrefs, getItemId());
                    }
                }
            });
        }

        /**
         * The note id is read once before the action runs. Most actions log their analytics event
         * after running; the widget and QR cases log first and return. Unknown menu ids return
         * without logging.
         */
        private void handleMenuAction(int menuId) {
            long noteId = getItemId();
            String eventLabel = null;
            String eventSource = null;

            switch (menuId) {
                case R.id.clone_note:
                    eventLabel = "clone_notes";
                    eventSource = "CloneNote";
                    cloneNote();
                    break;
                case R.id.delete_note:
                    eventLabel = "move_notes_trash";
                    eventSource = "MoveNoteToTrash";
                    moveNoteToTrash(noteId);
                    break;
                case R.id.top_note:
                    eventLabel = "move_notes_top";
                    eventSource = "PushNoteToTop";
                    moveNoteToTop();
                    break;
                case R.id.encrypt_note:
                    eventLabel = "encrypt_note";
                    eventSource = "EncryptNote";
                    showEncryptDialog(note.isEncrypted());
                    break;
                case R.id.biometric_lock_note:
                    eventLabel = "biometric_note";
                    eventSource = "BiometricNote";
                    lockWithBiometric(noteId);
                    break;
                case R.id.pin_note:
                    eventLabel = "pin_notes_status_bar";
                    eventSource = "PinNoteStatusBar";
                    // Without the notification permission, the pin is handled by the permission
                    // callback, which toggles only on grant. Otherwise it toggles straight away.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                        requestNotificationPermission(noteId);
                    } else
                        togglePinNote(noteId);
                    break;
                case R.id.copy_note:
                    eventLabel = "copy_note";
                    eventSource = "CopyNote";
                    copyNote();
                    break;
                case R.id.share_note:
                    eventLabel = "share_notes";
                    eventSource = "ShareNote";
                    shareNote();
                    break;
                case R.id.add_widget_note:
                    eventLabel = "add_wiget";
                    eventSource = "AddWidgetNote";
                    logEvent(eventLabel, eventSource);
                    addWidget();
                    return;
                case R.id.qrcode_note:
                    eventLabel = "qrcode_main";
                    eventSource = "QRCodeMain";
                    logEvent(eventLabel, eventSource);
                    showQrCode();
                    return;
                default:
                    return;
            }
            logEvent(eventLabel, eventSource);
        }

        /**
         * Refuses locked and encrypted notes. Otherwise it builds NoteData from the displayed row
         * and starts the widget screen from the activity.
         */
        private void addWidget() {
            if (biometricPrefs.contains("key_biometric" + getItemId()))
                Toast.makeText(context, context.getResources().getString(R.string.note_locked), Toast.LENGTH_SHORT).show();
            else {
                if (!note.isEncrypted()) {
                    NoteData noteData = buildNoteData();
                    Intent intent = CustomWidgetActivity.newIntent(context, noteData, -1);
                    activity.startActivity(intent);
                } else
                    Toast.makeText(context, context.getResources().getString(R.string.toast_data_encrypted), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Read-only selection. It applies the same lock and encryption refusals as editing, and
         * does nothing if no open listener is set.
         */
        private void selectNote() {
            if (biometricPrefs.contains("key_biometric" + getItemId()))
                Toast.makeText(context, context.getResources().getString(R.string.note_locked), Toast.LENGTH_SHORT).show();
            else {
                if (!note.isEncrypted()) {
                    if (openListener != null) {
                        NoteData noteData = buildNoteData();
                        openListener.onNoteOpen(noteData);
                    }
                } else
                    Toast.makeText(context, context.getResources().getString(R.string.toast_data_encrypted), Toast.LENGTH_SHORT).show();
            }
        }

        private void showQrCode() {
            if (biometricPrefs.contains("key_biometric" + getItemId()))
                Toast.makeText(context, context.getResources().getString(R.string.note_locked), Toast.LENGTH_SHORT).show();
            else {
                if (!note.isEncrypted()) {
                    // The QR code encodes the text shown in bodyView, not the stored body.
                    NoteQrDialog noteQrDialog = new NoteQrDialog(context, bodyView.getText().toString(), darkMode);
                    noteQrDialog.show();
                } else
                    Toast.makeText(context, context.getResources().getString(R.string.toast_data_encrypted), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Packages the row for other screens. The title comes from the note, while the body is the
         * trimmed displayed text. The colour follows the same swap as binding: white becomes
         * #303135 in dark mode, and #303135 becomes white otherwise.
         */
        private NoteData buildNoteData() {
            NoteData noteData = new NoteData();
            noteData.setTitle(note.getTitle());
            noteData.setBody(bodyView.getText().toString().trim());

            int bgColor = Color.WHITE;

            // set card views' background
            if (darkMode) {
                // dark mode is active
                if (note.getColor() == Color.WHITE)
                    bgColor = Color.parseColor("#303135");
                else
                    bgColor = note.getColor();
            } else {
                if (note.getColor() != Color.parseColor("#303135"))
                    bgColor = note.getColor();
            }

            noteData.setApplyColor(bgColor);
            noteData.setStyle(0);
            noteData.setNoteId(getItemId());
            noteData.setChecklist(note.isCheckList());

            // Strikethrough offsets are attached only when a bulleted getNoteText call has left a
            // non-empty list.
            if (checklistPositions != null && checklistPositions.size() > 0)
                noteData.setStrikethroughIndexes(checklistPositions);

            return noteData;
        }

        /**
         * Refuses to lock a note that a widget shows or that is pinned to the status bar, showing
         * a warning instead; the widget check runs first. Otherwise it passes the note id and
         * adapter position to the listener and writes no preferences itself.
         */
        private void lockWithBiometric(long noteId) {
            Dialog warningDialog;

            if (AppHelper.getWidgetIdsForPosition(context, notePrefs, noteId).size() > 0) {
                warningDialog = new WarningDialog(context, context.getResources().getString(R.string.tv_security_warning),
                        context.getResources().getString(R.string.tv_widget_exposing_note_locking),
                        R.drawable.ic_security_warning);
                warningDialog.show();
            } else if (pinPrefs.contains("pinId" + noteId)) {
                warningDialog = new WarningDialog(context, context.getResources().getString(R.string.tv_security_warning),
                        context.getResources().getString(R.string.tv_pin_exposing_note_locking),
                        R.drawable.ic_security_warning);
                warningDialog.show();
            } else {
                if (pinRequestListener != null)
                    pinRequestListener.onPinRequest(noteId, getAdapterPosition());
            }
        }

        /**
         * Refuses locked or encrypted notes. Otherwise it flips the status-bar pin: the
         * preference, the notification and the icon all change together, and the icon is set
         * directly without a rebind.
         */
        private void togglePinNote(long pinId) {
            if (biometricPrefs.contains("key_biometric" + getItemId()))
                Toast.makeText(context, context.getResources().getString(R.string.note_locked), Toast.LENGTH_SHORT).show();
            else {
                if (!note.isEncrypted()) {
                    SharedPreferences.Editor editor = pinPrefs.edit();

                    if (pinPrefs.contains("pinId" + pinId)) {
                        // unpin note and remove from status bar
                        editor.remove("pinId" + pinId);
                        editor.apply();
                        // remove notification from status bar
                        cancelPinnedNotification(pinId);
                        pinIcon.setVisibility(View.GONE);
                    } else {
                        // pin note to Android status bar
                        editor.putLong("pinId" + pinId, pinId);
                        editor.apply();
                        // pin note and show on status bar
                        showPinnedNotification(pinId);
                        pinIcon.setVisibility(View.VISIBLE);
                    }
                } else
                    Toast.makeText(context, context.getResources().getString(R.string.toast_data_encrypted), Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Posts a notification with the displayed body. Tapping it opens the editor for this note
         * with its parent back stack. The note id, cast to int, serves as both the notification id
         * and the PendingIntent request code.
         */
        private void showPinnedNotification(long pinId) {
            // make sure the notification channel exists
            createNotificationChannel();

            String body = bodyView.getText().toString().trim();

            // build the notification to show in status bar
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_notification_note)
                    .setContentTitle(note.getTitle())
                    .setContentText(body)
                    .setCategory(NotificationCompat.CATEGORY_SYSTEM);

            // create new intent to allow pinned notes to open editor ui when tapped
            Intent resultIntent;
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            Class<?> activityClass;

            if (note.isCheckList()) {
                // note is a checklist, intent is for checklist activity and ui
                resultIntent = new Intent(context, CheckListActivity.class);
                activityClass = CheckListActivity.class;
            } else {
                // note is a text note, intent is for simple text editor
                resultIntent = new Intent(context, EditorActivity.class);
                activityClass = EditorActivity.class;
            }

            // Adds the activity's parent chain from the manifest so Back from the opened editor
            // goes to its parent rather than leaving the app.
            stackBuilder.addParentStack(activityClass);
            resultIntent.putExtra("position_id", pinId);
            resultIntent.putExtra("is_edit_mode", false);
            stackBuilder.addNextIntent(resultIntent);

            // get PendingIntent matching Intent to allow already created instances; the note id as
            // request code keeps each pinned note's intent and extras apart
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT |
                    PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_UPDATE_CURRENT refreshes extras on an existing PendingIntent with the same
            // request code. The (int) cast keeps only the low 32 bits of the id.
            PendingIntent pending = stackBuilder.getPendingIntent((int) pinId, flags);

            builder.setContentIntent(pending);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            // issue the same notification id for each note to prevent duplicates
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Without the permission, this returns without posting; togglePinNote has already
                // stored the pin and shown its icon.
                return;
            }
            notificationManager.notify((int) pinId, builder.build());
        }

        /**
         * Encrypting is refused, with a warning, while a widget shows the note or it is pinned to
         * the status bar. Decrypting skips both checks. The dialog receives the note text without
         * bullets.
         */
        private void showEncryptDialog(boolean isEncrypted) {
            Dialog warningDialog;

            if (!isEncrypted) {
                // warn the user if note is exposed by a widget
                if (AppHelper.getWidgetIdsForPosition(context, notePrefs, getItemId()).size() > 0) {
                    warningDialog = new WarningDialog(context, context.getResources().getString(R.string.tv_security_warning),
                            context.getResources().getString(R.string.tv_widget_exposing_note_encrypt),
                            R.drawable.ic_security_warning);
                    warningDialog.show();
                    return;
                }

                if (pinPrefs.contains("pinId" + getItemId())) {
                    warningDialog = new WarningDialog(context, context.getResources().getString(R.string.tv_security_warning),
                            context.getResources().getString(R.string.tv_pin_exposing_note_encrypt),
                            R.drawable.ic_security_warning);
                    warningDialog.show();
                    return;
                }
            }
            warningDialog = new EncryptDialog(context, realm, note, getNoteText(false));
            warningDialog.show();
        }

        private void logEvent(String btnId, String eventName) {
            Bundle bundle = new Bundle();
            bundle.putString("btn_id", btnId);
            // The first argument becomes the "btn_id" parameter and the second is the event name.
            // handleMenuAction passes the label first, then the source.
            analytics.logEvent(eventName, bundle);
        }

        private void shareNote() {
            if (biometricPrefs.contains("key_biometric" + getItemId()))
                Toast.makeText(context, context.getResources().getString(R.string.note_locked), Toast.LENGTH_SHORT).show();
            else {
                // Shares the displayed text through a chooser. Unlike copyNote, it does not trim.
                String body = bodyView.getText().toString();

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, body);

                context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.context_share)));
            }
        }

        private void showPopupMenu(View view) {
            // The themed wrapper styles the popup. Menu item titles are then set from the current
            // lock, encryption and pin state, so each item reads as the action it will perform.
            ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupTheme);
            PopupMenu popup = new PopupMenu(ctw, view);
            popup.getMenuInflater().inflate(R.menu.popup_menu_notes, popup.getMenu());
            popup.setGravity(Gravity.END);

            // below code makes it possible to programmatically show icons in popup menu (this
            // appcompat's PopupMenu has no setForceShowIcon of its own)
            try {
                // If the private field or the setForceShowIcon method is missing, the exception is
                // caught and logged, and the menu still appears without icons.
                Field f = PopupMenu.class.getDeclaredField("mPopup");
                f.setAccessible(true);
                Object menuPopupHelper = f.get(popup);
                menuPopupHelper.getClass().getDeclaredMethod(
                        "setForceShowIcon", boolean.class).invoke(menuPopupHelper, true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    return handleMenuItem(item);
                }
            });
            Menu menu = popup.getMenu();
            MenuItem biometricItem, encryptItem, pinItem;
            biometricItem = menu.findItem(R.id.biometric_lock_note);
            encryptItem = menu.findItem(R.id.encrypt_note);
            pinItem = menu.findItem(R.id.pin_note);

            // Null checks let the menu resource omit any of these items without breaking the
            // popup.
            if (biometricItem != null) {
                if (biometricPrefs.contains("key_biometric" + getItemId()))
                    biometricItem.setTitle(context.getResources().getString(R.string.context_biometric_unlock));
                else
                    biometricItem.setTitle(context.getResources().getString(R.string.context_biometric_lock));
            }

            if (encryptItem != null) {
                if (note.isEncrypted())
                    encryptItem.setTitle(context.getResources().getString(R.string.context_decrypt));
                else
                    encryptItem.setTitle(context.getResources().getString(R.string.context_encrypt));
            }

            if (pinItem != null) {
                if (pinPrefs.contains("pinId" + getItemId()))
                    pinItem.setTitle(context.getResources().getString(R.string.context_unpin));
                else
                    pinItem.setTitle(context.getResources().getString(R.string.context_pin));
            }
            popup.show();
        }

        /**
         * The editor receives the note id, its calendar date, and the current hide and grid modes so
         * it can keep the list's state.
         */
        private void openEditor(Class<?> activityClass) {
            // The "position_id" and "is_edit_mode" extras match those in the pinned notification's
            // intent, so both entry points open the editor the same way.
            Intent intent = new Intent(context, activityClass);
            //send the note position to be edited
            intent.putExtra("position_id", getItemId());
            intent.putExtra("is_edit_mode", false);
            // pass the note's calendar date (0 keeps it in the main list)
            intent.putExtra(CalendarDialog.DATE_EXTRA, note.getCalendarDate());
            // intent to send hide note mode
            intent.putExtra("is_hide_note", hideNote);
            // pass grid mode
            intent.putExtra("is_grid_mode", gridMode);

            context.startActivity(intent);
        }

        /**
         * Cancels with the id converted through its decimal string. For ids within int range this
         * equals the (int) id passed to notify.
         */
        private void cancelPinnedNotification(long pinId) {
            // cancel pinned note notification from the ui using its id
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(Integer.parseInt(String.valueOf(pinId)));
        }
    }

    /**
     * Called by lockWithBiometric, which leaves the locking or unlocking to this listener, with
     * the note id and the holder's adapter position.
     */
    public interface OnPinRequestListener {
        void onPinRequest(long noteId, int adapterPosition);
    }

    /**
     * Receives a note date and a flag. Cloning passes false with the original's date, and trashing
     * passes true.
     */
    public interface OnNoteChangedListener {
        void onNoteChanged(long date, boolean positionChange);
    }

    /**
     * Receives the NoteData built from a tapped row in read-only mode, after the lock and
     * encryption checks pass.
     */
    public interface OnNoteOpenListener {
        void onNoteOpen(NoteData noteData);
    }
}
