/*
 * Shows the user's cloud backups as rows and lets each row be restored or deleted through a popup
 * menu. onBindViewHolder reads a title and a time out of each file name. The row's settings icon
 * opens showPopupMenu, which logs an analytics event and then either opens RestoreBackupDialog or
 * goes through confirmDelete to deleteBackup. deleteBackup removes the file under userPrefix in
 * Firebase Storage, and only its success listener shrinks the shared backups list and updates the
 * count label. The Realm instance is used only by being handed on to the restore dialog.
 */
package app.backup;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.storage.StorageReference;
import com.belnedor.penta.pentanote.R;

import io.realm.Realm;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import dialog.RestoreBackupDialog;

import model.BackupItem;

/*恢复或删除记录*/
public class BackupAdapter extends RecyclerView.Adapter<BackupAdapter.BackupViewHolder> {
    private final List<BackupItem> backups;
    private final StorageReference storageRef;
    private final Activity activity;
    /**
     * Label showing how many backups are listed; it is rewritten after each successful delete.
     */
    private final TextView countView;
    private final Realm realm;
    /**
     * Prepended directly to a file name to form that file's path under storageRef, for both delete
     * and restore.
     */
    private final String userPrefix;
    private FirebaseAnalytics analytics;

    public BackupAdapter(Activity activity, List<BackupItem> backups, StorageReference storageRef,
                         Realm realm, TextView countView, String userPrefix, FirebaseAnalytics analytics) {
        this.backups = backups;
        this.storageRef = storageRef;
        this.activity = activity;
        this.countView = countView;
        this.realm = realm;
        this.userPrefix = userPrefix;
        this.analytics = analytics;
        // With stable ids on, getItemId below returns an id from the file name, so a row keeps its
        // id when an earlier row is removed.
        setHasStableIds(true);
    }

    // View Holders
    static class BackupViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView dateView;
        public final ImageView settingsView;

        /**
         * Looks up the row's title, date and settings icon once per inflated row, so binding does
         * not search the view tree again.
         */
        public BackupViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.tv_title_backup);
            dateView = v.findViewById(R.id.tv_date_backup);
            settingsView = v.findViewById(R.id.imv_backup_setting);
        }
    }

    // Delete the backup file, then update the list once it is gone
    private void deleteBackup(final int position, final DialogInterface dialog) {
        // position is the one captured when the popup opened. The path is userPrefix immediately
        // followed by the file name, with no separator added here.
        final String deletePath = userPrefix + backups.get(position).getFileName();
        storageRef.child(deletePath).delete()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        // The list changes only after the remote delete succeeds, so a failed
                        // delete leaves the row and the count untouched.
                        backups.remove(position);
                        notifyItemRemoved(position);
                        // Rows after the removed one each move up by one. Rebinding from position
                        // to the end keeps their displayed data in step with the list.
                        notifyItemRangeChanged(position, backups.size());

                        countView.setText(String.valueOf(getItemCount()));

                        // The confirmation dialog stays open while storage answers, and both
                        // listeners close it.
                        dialog.dismiss();
                        Toast.makeText(activity,
                                activity.getResources().getString(R.string.snack_deleted_backup),
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        dialog.dismiss();
                        Toast.makeText(activity,
                                activity.getResources().getString(R.string.snack_failed_delete_backup),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    // Show the popup menu
    private void showPopupMenu(View v, final int position) {
        // Wrapping the activity context applies PopupTheme to the popup menu.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(activity, R.style.PopupTheme);
        final PopupMenu popup = new PopupMenu(wrapper, v);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_menu_backup, popup.getMenu());

        // SDK Q and above expose setForceShowIcon directly; older releases reach it through
        // reflection on the field "mPopup".
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            // Android 10 and above support
            popup.setForceShowIcon(true);
        } else {
            // (Dirty) Android 9 and lower support
            try {
                Field field = PopupMenu.class.getDeclaredField("mPopup");
                field.setAccessible(true);
                Object menuPopupHelper = field.get(popup);
                Method setForceIcons = menuPopupHelper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class);
                setForceIcons.invoke(menuPopupHelper, true);
            } catch (Exception e) {
                // If any reflective step fails, the menu still shows, only without forced icons.
                e.printStackTrace();
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Both actions log an analytics event first. Restore opens RestoreBackupDialog for
                // this row's file name with the same storageRef and userPrefix. Delete removes
                // nothing until the user confirms.
                if (item.getItemId() == R.id.restore_backup) {
                    logEvent("restore_backup", "RestoreBackup");
                    RestoreBackupDialog dialog = new RestoreBackupDialog(activity, realm, storageRef, userPrefix, backups.get(position).getFileName());
                    dialog.show();
                } else if (item.getItemId() == R.id.delete_backup) {
                    logEvent("delete_backup", "DeleteBackup");
                    confirmDelete(position);
                }
                // Returning true marks the click as handled for every item, including one matched
                // by neither branch.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Yes passes this dialog to deleteBackup, which closes it once storage responds; No only
     * closes it. The button labels reuse the template yes/no strings.
     */
    private void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.DialogTheme);
        builder.setTitle(activity.getResources().getString(R.string.tv_ask_delete_backup));
        builder.setMessage(activity.getResources().getString(R.string.tv_ask_description_delete_backup));
        builder.setPositiveButton(activity.getResources().getString(R.string.tv_yes_new_template),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteBackup(position, dialog);
                    }
                });
        builder.setNegativeButton(activity.getResources().getString(R.string.tv_no_new_template),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    // Log selected backup action
    private void logEvent(String btnId, String eventName) {
        // Each event carries the action's identifier under the key btn_id, with eventName as the
        // event itself.
        final Bundle params = new Bundle();
        params.putString("btn_id", btnId);
        analytics.logEvent(eventName, params);
    }

    @Override
    public void onBindViewHolder(final BackupViewHolder holder, int position) {
        // Each file name must look like title_seconds. The text before the first underscore
        // becomes the title, and the text between the first and second underscores must parse as a
        // long count of seconds since the epoch. Example: Work_120 gives the title Work and 120 *
        // 1000 = 120000 ms for the date.
        final String name = backups.get(holder.getAdapterPosition()).getFileName();
        final String restoredName = name.split("_")[0].trim();
        final long dateSecs = Long.parseLong(name.split("_")[1].trim());
        // hh with a gives a 12-hour clock with an AM/PM marker, and Locale.US keeps that marker in
        // English.
        final String restoredDate = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US)
                .format(new Date(dateSecs * 1000));

        holder.titleView.setText(restoredName);
        holder.dateView.setText(restoredDate);

        // The listener reads the adapter position at click time instead of capturing position.
        // That way, a row that shifted up after a delete opens the menu for the item it shows now.
        holder.settingsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public BackupViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.custom_row_backup, parent, false);
        return new BackupViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return backups.size();
    }

    @Override
    public long getItemId(final int position) {
        return backups.get(position).getFileName().hashCode();
    }
}
