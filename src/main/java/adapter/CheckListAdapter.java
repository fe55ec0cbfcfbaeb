/*
 * Turns a RealmList of checklist items into list rows. The adapter reads and changes that same
 * list, so a removal made here is seen by whoever handed the list in. Rows are recycled, so
 * getView sets every piece of per-row state on each call: the strike flag, both colours, the
 * button's visibility and its click listener.
 */
package adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnedor.penta.pentanote.R;

import model.CheckListItem;

import io.realm.Realm;
import io.realm.RealmList;

/**
 * The rows of a checklist: each item's text, struck through when it is ticked, and a button that
 * removes the item. A removal deletes the item through the Realm at once and is reported by
 * hasChanges, so the screen knows the list must be saved. Ticking is done by the screen itself.
 */
public class CheckListAdapter extends BaseAdapter {

    private Context context;
    private RealmList<CheckListItem> items;
    private Realm realm;
    /**
     * true hides the remove button, so the rows can only be shown and ticked.
     */
    private boolean readOnly;
    private int textColor;
    private int checkedTextColor;
    /**
     * Set to true only by removeItem and never reset, so one removal keeps hasChanges true for the
     * adapter's whole life.
     */
    private boolean changed = false;

    public CheckListAdapter(Context context, RealmList<CheckListItem> items, Realm realm,
                            boolean readOnly, boolean isDarkMode) {
        this.context = context;
        this.items = items;
        this.realm = realm;
        this.readOnly = readOnly;
        textColor = isDarkMode ? Color.WHITE : Color.BLACK;
        // Until setTextColors is called, ticked and unticked items share one colour and differ
        // only by the strike-through.
        checkedTextColor = textColor;
    }

    /**
     * Whether a row removed an item since the adapter was made.
     */
    public boolean hasChanges() {
        return changed;
    }

    /**
     * Colours of the text of unticked and of ticked items; the remove button takes the first.
     */
    public void setTextColors(int textColor, int checkedTextColor) {
        this.textColor = textColor;
        this.checkedTextColor = checkedTextColor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CheckListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift down by one for every row below a removed item.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is filled in again below rather than inflated afresh.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.custom_row_checklist, parent, false);
        }
        TextView itemText = convertView.findViewById(R.id.tv_item_checklist);
        ImageView removeButton = convertView.findViewById(R.id.imv_remove_item_checklist);

        CheckListItem item = items.get(position);
        itemText.setText(item.getText());
        if (item.isChecked()) {
            itemText.setPaintFlags(itemText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            itemText.setTextColor(checkedTextColor);
        } else {
            // The flag must also be cleared explicitly, because a recycled row may still carry the
            // strike-through from a ticked item it showed before.
            itemText.setPaintFlags(itemText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            itemText.setTextColor(textColor);
        }

        removeButton.setVisibility(readOnly ? View.GONE : View.VISIBLE);
        removeButton.setImageTintList(ColorStateList.valueOf(textColor));
        // The listener keeps the position from bind time. The notifyDataSetChanged after a removal
        // rebinds every row, so each button then holds its current index.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeItem(position);
            }
        });
        return convertView;
    }

    private void removeItem(final int position) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The list is changed inside the write transaction, which Realm requires when the
                // list is managed.
                CheckListItem item = items.remove(position);
                // An item that was never stored in Realm is only dropped from the list; a stored
                // one is also deleted from the database.
                if (item.isManaged()) item.deleteFromRealm();
                changed = true;
            }
        });
        // Redraws the rows once the transaction has finished, so the removed row disappears.
        notifyDataSetChanged();
    }
}
