/*
 * Binds Realm Note records into RecyclerView card rows, showing date, title, a body preview, a
 * lock icon, font sizes read from the "PREFS_FONT" preferences and up to two colored label chips
 * plus a count of the rest. The body preview is raw text for encrypted notes, a bulleted list with
 * checked items struck through for checklists, and otherwise plain or HTML-stripped text. Tapping
 * a row opens the checklist or text editor for that note unless a biometric key exists for its id
 * or the note is encrypted; in those cases a toast is shown. Stable ids come from Note.getId(),
 * and the click handler reads the holder's note field, which each bind sets.
 */
package app.notes.list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.calendar.CalendarDialog;
import model.CheckListItem;
import model.Label;
import model.Note;
import app.util.AppHelper;

import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.editor.checklist.CheckListActivity;
import com.belnedor.penta.pentanote.editor.text.EditorActivity;
import com.belnedor.penta.pentanote.settings.fontSize.FontSizeActivity;

import io.realm.OrderedRealmCollection;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmRecyclerViewAdapter;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NoteAdapter extends RealmRecyclerViewAdapter<Note,
    NoteAdapter.NoteViewHolder> {

  private Context context;

  private Realm realm;

  private boolean hideNote;

  private boolean gridMode;

  private boolean darkTheme;

  /**
   * fontPrefs is read again on every bind, so a font change shows up on the next rebind;
   * biometricPrefs holds one entry per locked note under "key_biometric" plus the note id.
   */
  private SharedPreferences fontPrefs, biometricPrefs;

  public NoteAdapter(Context context,
      @Nullable OrderedRealmCollection<Note> data,
      Realm realm, boolean hideNote, boolean gridMode,
      SharedPreferences biometricPrefs) {
    // Passing true turns on Realm's auto-update, so changes to the managed collection notify the
    // adapter without manual notify calls.
    super(data, true);
    this.context = context;
    darkTheme = AppHelper.isDarkModeEnabled(context);
    this.realm = realm;
    fontPrefs = context.getSharedPreferences("PREFS_FONT",
        Context.MODE_PRIVATE);
    this.biometricPrefs = biometricPrefs;
    this.hideNote = hideNote;
    this.gridMode = gridMode;
    // Stable ids make getItemId() inside the holder return the note id, which the click handler
    // uses both for the biometric key and for the "position_id" extra.
    setHasStableIds(true);
  }

  class NoteViewHolder
      extends RecyclerView.ViewHolder {

    public final TextView label1View, label2View, labelMoreView;
    public final ImageView biometricIcon;
    public final CardView darkModeCard;
    public TextView titleView, bodyView, dateView;
    public Note note;
    public CardView cardView;

    public NoteViewHolder(View itemView) {
      super(itemView);
      titleView = itemView.findViewById(R.id.tv_title);
      bodyView = itemView.findViewById(R.id.tv_body);
      dateView = itemView.findViewById(R.id.tv_date);
      cardView = itemView.findViewById(R.id.cardView);
      darkModeCard = itemView.findViewById(R.id.cardViewColorDarkMode);
      label1View = itemView.findViewById(R.id.tv_label1_list);
      label2View = itemView.findViewById(R.id.tv_label2_list);
      labelMoreView = itemView.findViewById(R.id.tv_label_more_list);
      biometricIcon = itemView.findViewById(R.id.imv_biometric_note);
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Any stored entry for this id blocks opening, whatever its value; the lock icon in
          // onBindViewHolder instead shows only when the stored long is zero or more.
          if (biometricPrefs.contains(
              "key_biometric" + getItemId())) {
            Toast.makeText(context,
                context.getResources().getString(
                    R.string.note_locked), Toast.LENGTH_SHORT)
                .show();
          } else {
            if (!note.isEncrypted()) {
              if (note.isCheckList()) {
                openEditor(CheckListActivity.class);
              } else {
                openEditor(EditorActivity.class);
              }
            } else {
              Toast.makeText(context,
                  context.getResources().getString(
                      R.string.toast_data_encrypted),
                  Toast.LENGTH_SHORT)
                  .show();
            }
          }
        }
      });
    }

    /**
     * The "position_id" extra carries the note's id from getItemId(), not its adapter position.
     */
    private void openEditor(Class<?> editorClass) {
      Intent intent = new Intent(context, editorClass);
      intent.putExtra("position_id", getItemId());
      intent.putExtra("is_edit_mode", false);
      intent.putExtra(CalendarDialog.DATE_EXTRA,
          note.getCalendarDate());
      intent.putExtra("is_hide_note", hideNote);
      intent.putExtra("is_grid_mode", gridMode);
      context.startActivity(intent);
    }
  }

  /**
   * Plain text is returned unchanged; otherwise the HTML is turned into a spannable, and only its
   * trimmed string is kept, so all formatting is dropped from the preview.
   */
  public static String toPreviewText(String body, boolean isPlainText) {
    if (isPlainText) {
      return body;
    }
    return AppHelper.htmlToSpannable(null, body).toString().trim();
  }

  /**
   * Swaps the adapter's backing collection through updateData, so the new list drives all later
   * binds.
   */
  public void setCollection(
      OrderedRealmCollection<Note> newList) {
    updateData(newList);
  }

  @Override
  public void onBindViewHolder(@NonNull NoteViewHolder holder,
      int position) {
    Note note = getItem(position);
    holder.note = note;

    // With no note at this position the method returns before touching any view, so the row keeps
    // whatever a previous bind left there.
    if (note == null) {
      return;
    }
    // define date format ex : Oct 07 2020 08:38
    String timestamp = new SimpleDateFormat("MMM dd yyyy HH:mm",
        Locale.US)
        .format(
            new Date(note.getDate() * 1000L));

    // The timestamp treats getDate() as seconds since the epoch, and multiplying by 1000L turns it
    // into milliseconds in long arithmetic; Locale.US keeps the month abbreviation in English.
    holder.dateView.setText(timestamp);
    holder.titleView.setText(note.getTitle());

    // In dark theme the outer card takes the trash color and an inner card carries the note color.
    // White is shown as #303135 there. In light theme that same dark gray is
    // shown as white.
    if (darkTheme) {
      holder.cardView.setCardBackgroundColor(
          context.getResources()
              .getColor(R.color.colorTrash));

      holder.darkModeCard.setVisibility(View.VISIBLE);
      if (note.getColor() != Color.WHITE) {
        holder.darkModeCard.setCardBackgroundColor(
            AppHelper.getBackgroundColor(note.getColor(),
                context));
      } else {
        holder.darkModeCard.setCardBackgroundColor(
            Color.parseColor("#303135"));
      }
    } else {
      holder.darkModeCard.setVisibility(View.GONE);
      if (note.getColor() == Color.parseColor("#303135")) {
        holder.cardView.setCardBackgroundColor(
            Color.WHITE);
      } else {
        holder.cardView
            .setCardBackgroundColor(note.getColor());
      }
    }

    // Encrypted notes show the stored body as is, with no HTML or checklist handling.
    if (note.isEncrypted()) {
      holder.bodyView.setText(note.getBody());
    } else if (note.isCheckList()) {
      // spanInt collects a start and end offset for each checked item's text, leaving out the
      // bullet; for "milk" checked and "eggs" unchecked the text is "• milk\n• eggs" and spanInt
      // is [2, 6].
      StringBuilder text = new StringBuilder();
      List<Integer> spanInt = new ArrayList<>();
      RealmList<CheckListItem> items = note.getCheckListItems();
      for (int i = 0; i < items.size(); i++) {
        text.append("• ");
        boolean checklistStatus = items.get(i).isChecked();
        String checklistBody = items.get(i).getText();
        if (checklistStatus) {
          spanInt.add(text.length());
          text.append(checklistBody);
          spanInt.add(text.length());
        } else {
          text.append(checklistBody);
        }
        // The newline goes only between items, so the preview has no trailing blank line.
        if (i != note.getCheckListItems().size() - 1) {
          text.append("\n");
        }
      }
      SpannableStringBuilder spannableText = new SpannableStringBuilder(
          text.toString());
      int counter = 0;
      // spanInt always holds an even count, one pair per checked item, so counter steps by two to
      // read each start and end together.
      for (int i = 0; i < spanInt.size() / 2; i++) {
        int a = spanInt.get(counter);
        int b = spanInt.get(counter + 1);
        spannableText.setSpan(new StrikethroughSpan(), a, b,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        counter = counter + 2;
      }
      holder.bodyView.setText(spannableText,
          TextView.BufferType.SPANNABLE);
    } else {
      holder.bodyView.setText(
          toPreviewText(note.getBody(), note.getFontStyle() == null));
    }

    // The default of -1 marks a missing entry, so the icon shows only for a stored value of zero
    // or more.
    long lockedNoteId = biometricPrefs.getLong(
        "key_biometric" + note.getId(), -1);

    if (lockedNoteId >= 0) {
      holder.biometricIcon.setVisibility(View.VISIBLE);
    } else {
      holder.biometricIcon.setVisibility(View.GONE);
    }

    // IDs 1 to 4 pick noteTextFontSizes[0] to [3], with subtitles smaller by 1, 2, 4 and 6; the
    // default 2 and any other ID keep index 1 and an offset of 2.
    int defaultFontID = fontPrefs.getInt("defaultFont", 2);
    int textFontSize = FontSizeActivity.noteTextFontSizes[1];
    int subtitleFontSize = textFontSize - 2;

    if (defaultFontID == 1) {
      textFontSize = FontSizeActivity.noteTextFontSizes[0];
      subtitleFontSize = textFontSize - 1;
    } else if (defaultFontID == 2) {
      textFontSize = FontSizeActivity.noteTextFontSizes[1];
      subtitleFontSize = textFontSize - 2;
    } else if (defaultFontID == 3) {
      textFontSize = FontSizeActivity.noteTextFontSizes[2];
      subtitleFontSize = textFontSize - 4;
    } else if (defaultFontID == 4) {
      textFontSize = FontSizeActivity.noteTextFontSizes[3];
      subtitleFontSize = textFontSize - 6;
    }

    // The int sizes go to TextView.setTextSize(float), which reads them as scaled pixels.
    holder.titleView.setTextSize(textFontSize);
    holder.bodyView.setTextSize(textFontSize);
    holder.label1View.setTextSize(subtitleFontSize);
    holder.label2View.setTextSize(subtitleFontSize);
    holder.labelMoreView.setTextSize(subtitleFontSize);
    holder.dateView.setTextSize(subtitleFontSize);

    if (note.getLabelIds().isEmpty() || note.getLabelIds().size() <= 0) {
      holder.label1View.setVisibility(View.GONE);
      holder.label2View.setVisibility(View.GONE);
      holder.labelMoreView.setVisibility(View.GONE);
    } else {
      // Only labels that still exist are returned, sorted by ascending id, so the two chips show
      // the lowest ids and the result can be smaller than the note's id list or empty.
      RealmResults<Label> resultLabels = realm
          .where(Label.class).in("id",
              note.getLabelIds().toArray(
                  new Integer[note.getLabelIds().size()]))
          .sort("id", Sort.ASCENDING).findAll();
      if (resultLabels.isEmpty()) {
        holder.label1View.setVisibility(View.GONE);
        holder.label2View.setVisibility(View.GONE);
        holder.labelMoreView.setVisibility(View.GONE);
      }

      if (resultLabels.size() == 1) {
        holder.label1View.setVisibility(View.VISIBLE);
        holder.label2View.setVisibility(View.GONE);
        holder.labelMoreView.setVisibility(View.GONE);

        String label1 = resultLabels.first().getTitle();
        // Titles over 20 characters are cut to 17 plus "...", so a 25-character title becomes 20
        // characters long.
        if (label1.length() > 20) {
          label1 = label1.substring(0, 17) + "...";
        }

        holder.label1View.setText(label1);
        GradientDrawable bgShape = new GradientDrawable();
        bgShape.setShape(GradientDrawable.RECTANGLE);
        // A new drawable is made on each bind so no two chips share one; the radius of 30 is in
        // pixels.
        bgShape.setCornerRadius(30);
        bgShape.setColor((resultLabels.first()).getColor());
        holder.label1View.setBackground(bgShape);
      }

      if (resultLabels.size() == 2) {
        holder.label1View.setVisibility(View.VISIBLE);
        holder.label2View.setVisibility(View.VISIBLE);
        holder.labelMoreView.setVisibility(View.GONE);

        String label1 = resultLabels.first().getTitle();
        if (label1.length() > 20) {
          label1 = label1.substring(0, 17) + "...";
        }

        String label2 = resultLabels.get(1).getTitle();
        if (label2.length() > 20) {
          label2 = label2.substring(0, 17) + "...";
        }

        holder.label1View.setText(label1);
        holder.label2View.setText(label2);
        GradientDrawable bgShape1 = new GradientDrawable();
        bgShape1.setShape(GradientDrawable.RECTANGLE);
        bgShape1.setCornerRadius(30);
        bgShape1.setColor(
            (resultLabels.first()).getColor());
        holder.label1View.setBackground(bgShape1);

        GradientDrawable bgShape2 = new GradientDrawable();
        bgShape2.setShape(GradientDrawable.RECTANGLE);
        bgShape2.setCornerRadius(30);
        bgShape2.setColor(
            resultLabels.get(1).getColor());
        holder.label2View.setBackground(bgShape2);
      }

      if (resultLabels.size() > 2) {
        holder.label1View.setVisibility(View.VISIBLE);
        holder.label2View.setVisibility(View.VISIBLE);
        holder.labelMoreView.setVisibility(View.VISIBLE);

        // The two shown labels are subtracted, so five matching labels give 3 as the argument to
        // the more_label format string.
        int moreLength = resultLabels.size() - 2;
        String labelText = context.getResources()
            .getString(
                R.string.more_label,
                moreLength);

        holder.labelMoreView.setText(labelText);
        String label1 = resultLabels.first().getTitle();
        if (label1.length() > 20) {
          label1 = label1.substring(0, 17) + "...";
        }

        String label2 = resultLabels.get(1).getTitle();
        if (label2.length() > 20) {
          label2 = label2.substring(0, 17) + "...";
        }

        holder.label1View.setText(label1);
        holder.label2View.setText(label2);
        GradientDrawable bgShape1 = new GradientDrawable();
        bgShape1.setShape(GradientDrawable.RECTANGLE);
        bgShape1.setCornerRadius(30);
        bgShape1.setColor(
            (resultLabels.first()).getColor());
        holder.label1View.setBackground(bgShape1);

        GradientDrawable bgShape2 = new GradientDrawable();
        bgShape2.setShape(GradientDrawable.RECTANGLE);
        bgShape2.setCornerRadius(30);
        bgShape2.setColor(
            resultLabels.get(1).getColor());
        holder.label2View.setBackground(bgShape2);
      }
    }
  }

  @NonNull
  @Override
  public NoteViewHolder onCreateViewHolder(
      @NonNull ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView attaches the row view to the parent itself.
    View itemView = LayoutInflater.from(
        parent.getContext())
        .inflate(R.layout.custom_row_note,
            parent, false);
    return new NoteViewHolder(itemView);
  }

  @Override
  public long getItemId(int position) {
    // The id is read from the note at this position, so stable ids stay correct only while note
    // ids are unique within the collection.
    return getItem(position).getId();
  }
}
