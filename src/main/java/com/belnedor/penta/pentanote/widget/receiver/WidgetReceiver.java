/*
 * Sets up a newly pinned widget. It takes the widget id from the intent, or else picks the highest
 * id that has no stored note. It copies the customizer's staged values from the temporary
 * preferences into a NoteData, saves them under that id and draws the widget. The save must come
 * first, because updateWidgetFromPreferences reads only from "prefs_note".
 */
package com.belnedor.penta.pentanote.widget.receiver;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.belnedor.penta.pentanote.widget.NoteAppWidget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import app.util.AppHelper;
import model.NoteData;

/**
 * Told by the launcher that a widget requested from the widget customizer was pinned: gives the
 * new widget the settings the customizer staged in "pref_note_widget_temp" and draws it.
 */
public class WidgetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        SharedPreferences notePrefs = context.getSharedPreferences("prefs_note", Context.MODE_PRIVATE);
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The customizer's callback is immutable, so the launcher cannot add the id: the new
            // widget is the newest one without a note.
            for (int id : AppHelper.getWidgetIds(context)) {
                // appWidgetId starts at INVALID_APPWIDGET_ID (0), so the loop keeps the largest id
                // without a "position_id" key. For example, ids 3, 5 and 8 where only 3 is bound
                // give 8.
                if (!notePrefs.contains("position_id" + id) && id > appWidgetId) appWidgetId = id;
            }
            // No unbound widget was found, so there is nothing to set up.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return;
        }

        // The staged keys end in "_temp". Most mirror the names in "prefs_note", but the note id
        // is staged as "note_id_widget_temp" and the strikethrough list as
        // "strikethrough_indexes_temp".
        SharedPreferences temp = context.getSharedPreferences("pref_note_widget_temp", Context.MODE_PRIVATE);
        NoteData settings = new NoteData();
        settings.setTitle(temp.getString("title_widget_temp", ""));
        settings.setBody(temp.getString("body_widget_temp", ""));
        settings.setPickedColor(temp.getInt("pick_color_widget_temp", -1));
        settings.setApplyColor(temp.getInt("apply_color_widget_temp", -1));
        settings.setNoteId(temp.getLong("note_id_widget_temp", -1));
        settings.setChecklist(temp.getBoolean("is_list_widget_temp", false));
        // A missing key gives a null list here. saveWidgetSettings stores it as "null", and a
        // later read turns that into an empty list.
        ArrayList<Integer> indexes = new Gson().fromJson(temp.getString("strikethrough_indexes_temp", "null"),
                new TypeToken<ArrayList<Integer>>() {}.getType());
        settings.setStrikethroughIndexes(indexes);
        settings.setCustomColor(temp.getInt("custom_color_widget_temp", 0));
        settings.setWallpaperId(temp.getInt("wallpaper_id_widget_temp", -1));
        settings.setBlurRadius(temp.getFloat("blur_radius_widget_temp", -1));
        settings.setCustomWallpaperPath(temp.getString("custom_wallpaper_path_widget_temp", ""));
        settings.setAlpha(temp.getFloat("alpha_widget_temp", 1.0f));
        settings.setTextColor(temp.getInt("text_color_widget_temp", Color.BLACK));
        settings.setTextSize(temp.getInt("text_size_widget_temp", 14));
        settings.setImageSize(temp.getInt("image_size_widget_temp", 600));

        // The widget's keys are saved first, then the widget is drawn from them.
        NoteAppWidget.saveWidgetSettings(notePrefs, appWidgetId, settings);
        NoteAppWidget.updateWidgetFromPreferences(context, appWidgetManager, appWidgetId, notePrefs);
    }
}
