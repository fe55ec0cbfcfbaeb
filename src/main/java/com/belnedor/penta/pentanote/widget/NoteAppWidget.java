/*
 * Draws each home-screen note widget from values kept per widget id in SharedPreferences, and
 * points its two tap targets at the note's editor and at the customizer. Writers store a widget's
 * values with saveWidgetSettings or unbind it with resetWidgetPreferences. readWidgetSettings
 * fills a NoteData, using a default for every missing key. buildRemoteViews then makes a full
 * redraw from it, or setTexts makes a partial one. onDeleted removes a deleted widget's keys so
 * that none of them outlive it.
 */
package com.belnedor.penta.pentanote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.belnedor.penta.pentanote.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import app.util.AppHelper;
import model.NoteData;

/**
 * The home-screen note widget. Each widget keeps its note and its look in "prefs_note" under keys
 * ending in the widget id: the note's title, body, strikethrough ranges (JSON) and id
 * ("position_id"), which the editors and AppHelper update, and the look saved by the widget
 * customizer. Tapping the note opens it in its editor; the small icon opens the customizer.
 */
public class NoteAppWidget extends AppWidgetProvider {

    private static final String PREFS_NOTE = "prefs_note";

    // The editors, named by class so this provider does not depend on them.
    private static final String TEXT_EDITOR = "com.belnedor.penta.pentanote.editor.text.EditorActivity";
    private static final String CHECKLIST_EDITOR = "com.belnedor.penta.pentanote.editor.checklist.CheckListActivity";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One preferences handle serves every widget in the batch; each widget is drawn in full,
        // with colors, wallpaper, texts and tap actions.
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NOTE, Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIds) {
            updateWidgetFromPreferences(context, appWidgetManager, appWidgetId, preferences);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NOTE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        for (int appWidgetId : appWidgetIds) {
            // The leading underscore keeps ids apart: for widget 1, "_widget1" matches
            // "title_widget1" but not "title_widget11", which ends in "_widget11". The note-id key
            // has no "_widget" part, so it is matched exactly.
            for (String key : preferences.getAll().keySet()) {
                if (key.endsWith("_widget" + appWidgetId) || key.equals("position_id" + appWidgetId)) {
                    editor.remove(key);
                }
            }
        }
        // All removals for all ids are collected in one editor and written once.
        editor.apply();
    }

    /**
     * Stores the note and the look of one widget.
     */
    public static void saveWidgetSettings(SharedPreferences preferences, int appWidgetId, NoteData settings) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("title_widget" + appWidgetId, settings.getTitle());
        editor.putString("body_widget" + appWidgetId, settings.getBody());
        // Stored as JSON. A null list is written as the string "null", which readWidgetSettings
        // turns back into an empty list.
        editor.putString("strikethrough_indexes_widget" + appWidgetId, new Gson().toJson(settings.getStrikethroughIndexes()));
        // The note id's key has no "_widget" part. WidgetReceiver checks this key to tell bound
        // widgets from a newly pinned one.
        editor.putLong("position_id" + appWidgetId, settings.getNoteId());
        editor.putBoolean("is_list_widget" + appWidgetId, settings.isChecklist());
        editor.putInt("pick_color_widget" + appWidgetId, settings.getPickedColor());
        editor.putInt("apply_color_widget" + appWidgetId, settings.getApplyColor());
        editor.putInt("custom_color_widget" + appWidgetId, settings.getCustomColor());
        editor.putInt("wallpaper_id_widget" + appWidgetId, settings.getWallpaperId());
        editor.putFloat("blur_radius_widget" + appWidgetId, settings.getBlurRadius());
        editor.putString("custom_wallpaper_path_widget" + appWidgetId, settings.getCustomWallpaperPath());
        editor.putFloat("alpha_widget" + appWidgetId, settings.getAlpha());
        editor.putInt("text_color_widget" + appWidgetId, settings.getTextColor());
        editor.putInt("text_size_widget" + appWidgetId, settings.getTextSize());
        editor.putInt("image_size_widget" + appWidgetId, settings.getImageSize());
        // apply writes to disk later, but the in-memory preferences already hold the new values,
        // so a redraw made right after this reads them.
        editor.apply();
    }

    /**
     * Unbinds the widget from its note (title, body, strikethrough ranges and note id); its look
     * stays. Used when the note is deleted.
     */
    public static void resetWidgetPreferences(SharedPreferences preferences, int appWidgetId) {
        // With these keys gone, a later read falls back to note id -1 and an empty body, so
        // setTexts shows the no-note hint.
        preferences.edit()
                .remove("title_widget" + appWidgetId)
                .remove("body_widget" + appWidgetId)
                .remove("strikethrough_indexes_widget" + appWidgetId)
                .remove("position_id" + appWidgetId)
                .apply();
    }

    /**
     * Redraws one widget from "prefs_note". themeChanged redraws the whole widget, its colors and
     * wallpaper included; otherwise only the texts and tap actions are replaced.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, boolean themeChanged) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NOTE, Context.MODE_PRIVATE);
        // A full redraw goes through updateAppWidget, which replaces every view property, colors
        // and wallpaper included.
        if (themeChanged) {
            updateWidgetFromPreferences(context, appWidgetManager, appWidgetId, preferences);
            return;
        }
        NoteData settings = readWidgetSettings(preferences, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_note);
        setTexts(context, views, settings);
        setClickIntents(context, views, settings, appWidgetId);
        // partiallyUpdateAppWidget merges only the texts and click actions set above into what is
        // already shown, so the colors and wallpaper from the last full update stay.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    public static void updateWidgetFromPreferences(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                                   SharedPreferences preferences) {
        NoteData settings = readWidgetSettings(preferences, appWidgetId);
        RemoteViews views = buildRemoteViews(context, settings);
        setClickIntents(context, views, settings, appWidgetId);
        // updateAppWidget replaces the whole widget, so everything the widget shows must be set on
        // these views, not only what changed.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * The widget's views as the customizer previews them: the card in the note's color or the
     * wallpaper (blurred and faded as chosen), the title bar in the picked or custom color, and
     * the texts in the chosen color and size. Tap actions are set by the caller.
     */
    public static RemoteViews buildRemoteViews(Context context, NoteData settings) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_note);
        // The same alpha fades the wallpaper, the card color and the title bar color.
        float alpha = settings.getAlpha();

        Bitmap wallpaper = null;
        // A wallpaper is used only when the wallpaper id is at least 0 (the default -1 means none)
        // and the file exists. Decoding can still give null, which falls through to the color
        // branch.
        if (settings.getWallpaperId() >= 0 && AppHelper.fileExists(settings.getCustomWallpaperPath())) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The file is decoded at a reduced size; AppHelper picks the sample factor from the
            // image-size setting, which defaults to 600.
            options.inSampleSize = AppHelper.getSampleSize(settings.getImageSize());
            wallpaper = BitmapFactory.decodeFile(settings.getCustomWallpaperPath(), options);
        }
        if (wallpaper != null) {
            // The default blur radius is -1, so an unset radius skips blurring.
            if (settings.getBlurRadius() > 0) {
                wallpaper = AppHelper.blurBitmapScaled(context, wallpaper, 4, settings.getBlurRadius());
            }
            if (alpha != 1.0f) {
                // Alpha becomes 0..255 by truncation: 0.5 gives 127, and 1.0 never reaches this
                // line.
                wallpaper = AppHelper.setBitmapAlpha(wallpaper, (int) (alpha * 255));
            }
            views.setImageViewBitmap(R.id.imv_background_widget, wallpaper);
            views.setViewVisibility(R.id.imv_background_widget, View.VISIBLE);
            // The card's own color is cleared so that the wallpaper image behind it shows through.
            views.setInt(R.id.note_layout_widget, "setBackgroundColor", Color.TRANSPARENT);
        } else {
            views.setViewVisibility(R.id.imv_background_widget, View.GONE);
            // An apply color of -1 is treated as none chosen, and the layout keeps its own
            // background.
            if (settings.getApplyColor() != -1) {
                views.setInt(R.id.note_layout_widget, "setBackgroundColor", AppHelper.withAlpha(settings.getApplyColor(), alpha));
            }
        }

        // A nonzero custom color wins over the picked one. With custom 0 and picked -1, neither is
        // applied and the title bar keeps its layout color. With custom 0 and any other picked
        // color, the picked one is used.
        int titleColor = settings.getCustomColor() != 0 ? settings.getCustomColor() : settings.getPickedColor();
        if (settings.getCustomColor() != 0 || titleColor != -1) {
            views.setInt(R.id.frame_title_widget, "setBackgroundColor", AppHelper.withAlpha(titleColor, alpha));
        }
        // Text color and size are always set; the defaults are black and 14 sp when the customizer
        // saved nothing.
        views.setTextColor(R.id.tv_title_widget, settings.getTextColor());
        views.setTextColor(R.id.tv_body_widget, settings.getTextColor());
        views.setTextViewTextSize(R.id.tv_body_widget, TypedValue.COMPLEX_UNIT_SP, settings.getTextSize());
        setTexts(context, views, settings);
        return views;
    }

    /**
     * Opens the note in its editor, marked as opened from this widget.
     */
    public static PendingIntent createNoteClickIntent(Context context, NoteData settings, int appWidgetId) {
        Intent intent = new Intent();
        // The checklist flag decides which of the two editors opens the note.
        intent.setClassName(context, settings.isChecklist() ? CHECKLIST_EDITOR : TEXT_EDITOR);
        intent.putExtra("position_id", settings.getNoteId());
        intent.putExtra("app_widget_id", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The widget id as request code keeps each widget's PendingIntent apart, so
        // FLAG_UPDATE_CURRENT cannot overwrite another widget's extras. The note intent and the
        // customizer intent share this code but target different classes, so they do not match
        // each other.
        return PendingIntent.getActivity(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Opens the customizer for this widget with the note it shows.
     */
    public static PendingIntent createDropIntent(Context context, int appWidgetId) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NOTE, Context.MODE_PRIVATE);
        // The settings are read when the widget is drawn, so the customizer opens with the values
        // stored at that moment.
        NoteData settings = readWidgetSettings(preferences, appWidgetId);
        Intent intent = CustomWidgetActivity.newIntent(context, settings, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static NoteData readWidgetSettings(SharedPreferences preferences, int appWidgetId) {
        NoteData settings = new NoteData();
        settings.setTitle(preferences.getString("title_widget" + appWidgetId, ""));
        settings.setBody(preferences.getString("body_widget" + appWidgetId, ""));
        // The "null" default makes a missing key parse to null, which the next line turns into an
        // empty list.
        ArrayList<Integer> indexes = new Gson().fromJson(
                preferences.getString("strikethrough_indexes_widget" + appWidgetId, "null"),
                new TypeToken<ArrayList<Integer>>() {}.getType());
        settings.setStrikethroughIndexes(indexes != null ? indexes : new ArrayList<>());
        // Defaults stand for "not set": note id -1 means no note, colors -1 and custom color 0
        // mean none, wallpaper -1 means none, blur -1 means no blur, and alpha 1.0 means opaque.
        settings.setNoteId(preferences.getLong("position_id" + appWidgetId, -1));
        settings.setChecklist(preferences.getBoolean("is_list_widget" + appWidgetId, false));
        settings.setPickedColor(preferences.getInt("pick_color_widget" + appWidgetId, -1));
        settings.setApplyColor(preferences.getInt("apply_color_widget" + appWidgetId, -1));
        settings.setCustomColor(preferences.getInt("custom_color_widget" + appWidgetId, 0));
        settings.setWallpaperId(preferences.getInt("wallpaper_id_widget" + appWidgetId, -1));
        settings.setBlurRadius(preferences.getFloat("blur_radius_widget" + appWidgetId, -1));
        settings.setCustomWallpaperPath(preferences.getString("custom_wallpaper_path_widget" + appWidgetId, ""));
        settings.setAlpha(preferences.getFloat("alpha_widget" + appWidgetId, 1.0f));
        settings.setTextColor(preferences.getInt("text_color_widget" + appWidgetId, Color.BLACK));
        settings.setTextSize(preferences.getInt("text_size_widget" + appWidgetId, 14));
        settings.setImageSize(preferences.getInt("image_size_widget" + appWidgetId, 600));
        return settings;
    }

    /**
     * A checklist body gets its checked items struck through; a widget without a note shows a
     * hint.
     */
    private static void setTexts(Context context, RemoteViews views, NoteData settings) {
        views.setTextViewText(R.id.tv_title_widget, settings.getTitle());
        ArrayList<Integer> indexes = settings.getStrikethroughIndexes();
        // A new or unbound widget reads note id -1 and an empty body and shows the hint. A widget
        // whose note id is set always shows its body, even an empty one.
        if (settings.getNoteId() < 0 && settings.getBody().isEmpty()) {
            views.setTextViewText(R.id.tv_body_widget, context.getString(R.string.widget_no_note));
        } else if (settings.isChecklist() && indexes != null && !indexes.isEmpty()) {
            views.setTextViewText(R.id.tv_body_widget,
                    AppHelper.buildStrikethroughText(new StringBuilder(settings.getBody()), indexes));
        } else {
            views.setTextViewText(R.id.tv_body_widget, settings.getBody());
        }
    }

    private static void setClickIntents(Context context, RemoteViews views, NoteData settings, int appWidgetId) {
        // The whole card opens the note; the small drop icon opens the customizer.
        views.setOnClickPendingIntent(R.id.note_layout_widget, createNoteClickIntent(context, settings, appWidgetId));
        views.setOnClickPendingIntent(R.id.imv_drop_widget, createDropIntent(context, appWidgetId));
    }
}
