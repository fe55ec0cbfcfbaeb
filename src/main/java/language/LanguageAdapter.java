/*
 * Binds each LanguageItem to a row showing a flag, a name and a check mark on the current
 * language, and handles row taps. The code the adapter is built with stays fixed for the adapter's
 * life. A pick writes to the given prefs, logs to the given analytics and then finishes the
 * hosting activity.
 */
package language;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnedor.penta.pentanote.R;

import java.util.List;

/**
 * The language list. Picking another language stores its code under "languageCode", sets
 * "isChangedLanguage" so the settings and main screens restart in it, and closes the list.
 * Picking the current language only closes the list.
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder> {
    private Context context;
    private List<LanguageItem> languages;
    /**
     * Compared with each item's code by equals, so it must match the stored form exactly. It never
     * changes here, because a pick ends the screen.
     */
    private String currentCode;
    private SharedPreferences prefs;
    private FirebaseAnalytics analytics;

    public LanguageAdapter(Context context, List<LanguageItem> languages, String currentCode,
                           SharedPreferences prefs, FirebaseAnalytics analytics) {
        this.context = context;
        this.languages = languages;
        this.currentCode = currentCode;
        this.prefs = prefs;
        this.analytics = analytics;
    }

    @NonNull
    @Override
    public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_row_language, parent, false);
        return new LanguageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
        LanguageItem item = languages.get(position);
        holder.flag.setImageResource(item.getFlagRes());
        holder.name.setText(item.getName());
        // INVISIBLE rather than GONE keeps the check mark's space in every row.
        holder.check.setVisibility(item.getCode().equals(currentCode) ? View.VISIBLE : View.INVISIBLE);
        // The listener is set on every bind because a recycled holder would otherwise keep the
        // listener of the item it showed before.
        holder.itemView.setOnClickListener(view -> selectLanguage(item));
    }

    /**
     * The context must be an Activity, or the cast at the end throws.
     */
    private void selectLanguage(LanguageItem item) {
        if (!item.getCode().equals(currentCode)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("languageCode", item.getCode());
            editor.putBoolean("isChangedLanguage", true);
            // apply writes to disk in the background but updates the in-memory prefs at once, so
            // screens that read them right after see the new code.
            editor.apply();
            Bundle bundle = new Bundle();
            // For example, picking code "de" logs btn_id "set_language_de". Nothing is logged when
            // the current language is tapped.
            bundle.putString("btn_id", "set_language_" + item.getCode());
            analytics.logEvent("SetLanguage", bundle);
        }
        ((Activity) context).finish();
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    static class LanguageViewHolder extends RecyclerView.ViewHolder {
        ImageView flag;
        TextView name;
        ImageView check;

        LanguageViewHolder(View view) {
            super(view);
            flag = view.findViewById(R.id.imv_flag_row_language);
            name = view.findViewById(R.id.tv_name_row_language);
            check = view.findViewById(R.id.imv_check_row_language);
        }
    }
}
