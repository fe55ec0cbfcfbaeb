/*
 * Static helpers for bitmap scaling, cropping, blurring and PNG saving in the app's files
 * directory, for system bar looks and sizes, for checklist text and for home-screen widgets.
 * Widget data lives in SharedPreferences under keys ending in the widget id.
 * updateWidgetsForPosition and refreshWidgetsByPosition find widgets through
 * getWidgetIdsForPosition by their stored "position_id", then write title and body before
 * NoteAppWidget redraws them. Checklist text goes through buildBulletList, whose start/end offset
 * pairs buildStrikethroughText turns into spans. The class has no fields, so every method works
 * only on its arguments.
 */
package app.util;

import static android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.belnedor.penta.pentanote.R;
import com.belnedor.penta.pentanote.editor.text.richtext.RichTextEditor;
import com.belnedor.penta.pentanote.subscription.SubscriptionActivity;
import com.belnedor.penta.pentanote.widget.NoteAppWidget;

import model.CheckListItem;
import model.NoteData;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppHelper {

    /**
     * Returns the digits after the first "wallpaper" in the name, e.g. "bg_wallpaper12.png" gives
     * 12, and -1 when no digits follow. A run of digits too long for an int makes parseInt throw
     * NumberFormatException.
     */
    public static int extractWallpaperId(String fileName) {
        Pattern pattern = Pattern.compile("wallpaper(\\d+)");
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return -1;
    }

    /**
     * imageId is passed to Glide as a resource id. With DiskCacheStrategy.NONE the decoded image
     * is not written to Glide's disk cache.
     */
    public static void loadImageInto(Context context, int imageId, ImageView imageView) {
        Glide.with(context)
            .load(imageId)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(imageView);
    }

    /**
     * The keyboard is hidden for the window that holds the given view, so the view must be
     * attached to a window to have a token.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Takes a full path and, through TextUtils.isEmpty, returns false for null as well as for "".
     */
    public static boolean fileExists(String existingFilePath) {
        if (!TextUtils.isEmpty(existingFilePath)) {
            return new File(existingFilePath).exists();
        }
        return false;
    }

    // File checks
    public static boolean hasInternalFile(Context context, String fileName) {
        if (fileName.isEmpty()) {
            return false;
        }
        File file = new File(context.getFilesDir(), fileName);
        return file.exists();
    }

    /**
     * Reads only the active network's connected state from the deprecated NetworkInfo API. It does
     * not test whether any server can be reached.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        }
        return false;
    }

    /**
     * Missing preference file or key reads as false, so dark mode is off until something stores
     * true under "isDarkMode".
     */
    public static boolean isDarkModeEnabled(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("PREFS_DARK_MODE", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isDarkMode", false);
    }

    /**
     * Same check as hasInternalFile: true only for a non-empty name whose file exists under
     * getFilesDir().
     */
    public static boolean isInternalFileReady(Context context, String fileName) {
        if (!fileName.isEmpty()) {
            File file = new File(context.getFilesDir(), fileName);
            return file.exists();
        }
        return false;
    }

    /**
     * First caps both sides at note.getImageSize(), then checks the pixel memory against 15 MB.
     * Example: a 3000x2000 photo with size 3000 stays as is, and at 4 bytes per pixel it is
     * 24,000,000 bytes, about 22.9 MB. The RGB_565 copy at 2 bytes per pixel is about 11.4 MB, so
     * that copy is returned. Null means even the 16-bit copy is 15 MB or more.
     */
    public static Bitmap fitBitmapWithinLimit(NoteData note, Bitmap loadedBitmap) {
        Bitmap preparedBitmap = scaleDownBitmap(loadedBitmap, note.getImageSize(), note.getImageSize());
        double size = getBitmapMegabytes(preparedBitmap);

        if (size < 15) {
            return preparedBitmap;
        }

        // RGB_565 has no alpha channel, so any transparency is lost in this copy.
        preparedBitmap = preparedBitmap.copy(Bitmap.Config.RGB_565, false);
        size = getBitmapMegabytes(preparedBitmap);

        if (size < 15) {
            return preparedBitmap;
        }

        return null;
    }

    private static double getBitmapMegabytes(Bitmap bitmap) {
        // getByteCount gives the pixel buffer size only, e.g. width*height*4 for ARGB_8888.
        double bytes = bitmap.getByteCount();
        return bytes / (1024.0 * 1024.0);
    }

    /**
     * An empty path is ignored, and a null path throws. The boolean result of delete() is not
     * checked, so a failed delete goes unnoticed.
     */
    public static void deleteFile(String filePath) {
        if (filePath.isEmpty()) {
            return;
        }
        File fileToDelete = new File(filePath);
        if (fileToDelete.exists()) {
            fileToDelete.delete();
        }
    }

    /**
     * The division by 1 leaves the value unchanged, so this is a plain int-to-float conversion.
     */
    public static float toFloat(int value) {
        return (float) value / 1;
    }

    /**
     * Stored preferences for the widget are reset before the redraw, so updateWidget reads the
     * reset state.
     */
    public static void refreshWidget(Context context, SharedPreferences preferences, int appWidgetId, boolean themeChanged) {
        NoteAppWidget.resetWidgetPreferences(preferences, appWidgetId);
        NoteAppWidget.updateWidget(context, AppWidgetManager.getInstance(context), appWidgetId, themeChanged);
    }

    /**
     * The float result is truncated, not rounded: 3 dp at density 2.625 gives 7.875, returned as
     * 7.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        );
    }

    // Scaling and formatting
    private static Bitmap scaleDownBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Returns the same Bitmap object when it already fits, so callers cannot assume they hold
        // a new copy.
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        if (originalWidth <= maxWidth && originalHeight <= maxHeight) {
            return bitmap;
        }

        // One factor for both sides keeps the aspect ratio; the longer side ends at its limit.
        float scale = Math.min((float) maxWidth / originalWidth, (float) maxHeight / originalHeight);
        // Math.max(1, ...) keeps each side at least 1 px, because createScaledBitmap rejects zero
        // sizes. Example: 4000x3000 with limits 1000x1000 gives scale min(0.25, 0.333) = 0.25, so
        // the result is 1000x750.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(originalWidth * scale)),
                Math.max(1, Math.round(originalHeight * scale)), true);
    }

    /**
     * PNG is lossless, so the quality argument has no effect. Any exception, or a failed write,
     * gives false.
     */
    private static boolean saveBitmapPng(Context context, Bitmap bitmap, String newFileName) {
        try {
            File file = new File(context.getFilesDir(), newFileName);
            // The stream is closed only on the success path. An exception from compress skips
            // close() and goes to the catch.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
            return written;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Each call writes a new file with a random UUID name in getFilesDir(), so callers own the
     * path and must delete it. The compress result is ignored, so a path can come back even if
     * nothing useful was written. Null means an exception.
     */
    public static String saveBitmapToTempFile(Context context, Bitmap bitmap) {
        try {
            String tempFileName = java.util.UUID.randomUUID().toString() + ".png";
            File tempFile = new File(context.getFilesDir(), tempFileName);
            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.close();
            return tempFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns "" on failure, not null as saveBitmapToTempFile does. A stream that cannot be
     * decoded gives a null bitmap, and "" before any file is written.
     */
    public static String copyUriToPng(Context context, Uri uri) {
        try {
            File outFile = new File(
                    context.getFilesDir(),
                    java.util.UUID.randomUUID().toString() + ".png"
            );

            InputStream in =
                    context.getContentResolver().openInputStream(uri);

            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            // The input stream is already closed here, and the output file has not been created
            // yet.
            if (bitmap == null) return "";

            OutputStream out =
                    new FileOutputStream(outFile);

            // The quality value is ignored for PNG, so the file is the lossless encoding of the
            // decoded bitmap.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, out);

            out.close();
            return outFile.getAbsolutePath();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Reverses setLightSystemBars. On Android R and later, each call's mask limits the change to
     * one appearance bit, and the value 0 clears it. Older releases clear both light-bar flags
     * from the decor view's flags and keep all other bits.
     */
    public static void clearLightSystemBars(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.getWindow().getInsetsController().setSystemBarsAppearance(
                    0,
                    APPEARANCE_LIGHT_STATUS_BARS
            );
            activity.getWindow().getInsetsController().setSystemBarsAppearance(
                    0,
                    APPEARANCE_LIGHT_NAVIGATION_BARS
            );
        } else {
            int oldFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
            oldFlags = oldFlags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    oldFlags
            );
        }
    }

    /**
     * Turns on dark icons for both the status and navigation bars, for use on light backgrounds.
     * Other appearance bits and flags are kept, as the masks and the OR show.
     */
    public static void setLightSystemBars(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.getWindow().getInsetsController().setSystemBarsAppearance(
                    APPEARANCE_LIGHT_STATUS_BARS,
                    APPEARANCE_LIGHT_STATUS_BARS
            );
            activity.getWindow().getInsetsController().setSystemBarsAppearance(
                    APPEARANCE_LIGHT_NAVIGATION_BARS,
                    APPEARANCE_LIGHT_NAVIGATION_BARS
            );
        } else {
            int oldFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
            oldFlags = oldFlags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    oldFlags
            );
        }
    }

    /**
     * The layout flags let the content draw behind both bars, so the views must handle their own
     * insets. This call replaces all earlier system UI visibility flags rather than adding to
     * them.
     */
    public static void setTranslucentSystemBars(Activity activity) {
        Window window = activity.getWindow();
        window.getDecorView().setSystemUiVisibility (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        // Semi-transparent bars
        window.setStatusBarColor(Color.argb(51, 0, 0, 0));
        // Alpha 51 of 255 is 20% black over the content behind both bars.
        window.setNavigationBarColor(Color.argb(51, 0, 0, 0));
    }

    /**
     * Only '\n' is trimmed, not spaces or other whitespace. Example: "\n\nabc\n" becomes "abc".
     * Text made only of newlines becomes empty. The cast holds because
     * SpannableStringBuilder.subSequence returns a new SpannableStringBuilder that keeps the spans
     * in range.
     */
    private static SpannableStringBuilder trimNewlines(SpannableStringBuilder ssb) {
        int start = 0;
        int end = ssb.length();

        while (start < end && ssb.charAt(start) == '\n') {
            start++;
        }

        // While the character before the end is a newline, move the end backward
        while (end > start && ssb.charAt(end - 1) == '\n') {
            end--;
        }

        return (SpannableStringBuilder) ssb.subSequence(start, end);
    }

    /**
     * Null or empty input gives an empty builder, before buildBulletList is reached.
     */
    public static SpannableStringBuilder buildNoteText(List<CheckListItem> items) {
        if (items == null || items.isEmpty()) {
            return new SpannableStringBuilder();
        }

        StringBuilder sb = new StringBuilder();
        List<Integer> indexes = buildBulletList(items, sb);
        return buildStrikethroughText(sb, indexes);
    }

    /**
     * Whatever spans the converter produces are kept, and only the leading and trailing newlines
     * are removed.
     */
    public static SpannableStringBuilder htmlToSpannable(RichTextEditor editor, String html) {
        Spanned spanned = HtmlConverter.fromHtml(editor, html, Html.FROM_HTML_MODE_LEGACY);

        SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);
        ssb = trimNewlines(ssb);

        return ssb;
    }

    private static void saveWidgetText(
            Context context,
            SharedPreferences preference,
            String title,
            String content,
            int appWidgetId
    ) {
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the widget update below already reads the new title and body.
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("title_widget" + appWidgetId, title);
        editor.putString("body_widget" + appWidgetId, content);
        editor.apply();

        NoteAppWidget.updateWidgetFromPreferences(
                context,
                AppWidgetManager.getInstance(context),
                appWidgetId,
                preference
        );
    }

    /**
     * The body is stored as plain text, which loses spans. The strike offsets are therefore saved
     * beside it as a JSON int array of start/end pairs, e.g. [9,13], under a key with the same
     * widget id.
     */
    private static void saveWidgetWithList(
            Context context,
            SharedPreferences preference,
            String title,
            List<CheckListItem> items,
            int appWidgetId
    ) {
        StringBuilder stringBuilder = new StringBuilder();
        List<Integer> strikethroughIndexes = buildBulletList(items, stringBuilder);
        SpannableStringBuilder spannable = buildStrikethroughText(stringBuilder, strikethroughIndexes);

        // Save to SharedPreferences
        Gson gson = new Gson();

        SharedPreferences.Editor editor = preference.edit();
        editor.putString("title_widget" + appWidgetId, title);
        editor.putString("body_widget" + appWidgetId, spannable.toString());
        editor.putString("strikethrough_indexes_widget" + appWidgetId, gson.toJson(strikethroughIndexes));
        editor.apply();

        // Refresh widget
        NoteAppWidget.updateWidgetFromPreferences(
                context,
                AppWidgetManager.getInstance(context),
                appWidgetId,
                preference
        );
    }

    /**
     * Reads the flag from SubscriptionActivity's own preference file, with false when it is
     * absent.
     */
    public static boolean isSubscribed(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences(SubscriptionActivity.PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(SubscriptionActivity.PREMIUM_KEY, false);
    }

    /**
     * The caller must pass the preferences opened on SubscriptionActivity.PREFS_FILE_NAME, or
     * isSubscribed will not see the value written here.
     */
    public static void setSubscriptionState(SharedPreferences sharedPreferences, boolean isSubscribed) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(SubscriptionActivity.PREMIUM_KEY, isSubscribed);
        editor.apply();
    }

    /**
     * Indexes are read as start/end pairs, so an odd count throws IndexOutOfBoundsException on the
     * last get(i + 1). With SPAN_INCLUSIVE_EXCLUSIVE, text inserted at a span's start is struck
     * through, and text inserted at its end is not.
     */
    public static SpannableStringBuilder buildStrikethroughText(StringBuilder sb, List<Integer> indexes) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(sb.toString());

        for (int i = 0, size = indexes.size(); i < size; i += 2) {
            int start = indexes.get(i), end = indexes.get(i + 1);
            ssb.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return ssb;
    }

    /**
     * Appends one "• text" line per item, with no newline after the last one. For each checked
     * item it records the offsets just before and after its text, so the bullet is never struck
     * through. Example: unchecked "Milk" then checked "Eggs" gives "• Milk\n• Eggs" and the
     * offsets [9,13].
     */
    private static List<Integer> buildBulletList(List<CheckListItem> items, StringBuilder stringBuilder) {
        List<Integer> strikethroughIndexes = new ArrayList<>();

        int count = items.size();

        for (int i = 0; i < count; i++) {
            stringBuilder.append("\u2022 ");
            String itemText = items.get(i).getText();

            if (items.get(i).isChecked()) {
                strikethroughIndexes.add(stringBuilder.length());
                stringBuilder.append(itemText);
                strikethroughIndexes.add(stringBuilder.length());
            } else {
                stringBuilder.append(itemText);
            }

            if (i != count - 1) {
                stringBuilder.append("\n");
            }
        }

        return strikethroughIndexes;
    }

    /**
     * Negative positions are rejected because widgets with no stored position read as -1 in
     * getWidgetIdsForPosition and would otherwise match. Each matching widget has its preferences
     * reset and is redrawn, without a theme change.
     */
    public static void refreshWidgetsByPosition(Context context, SharedPreferences preference, long position) {
        if (position < 0) return;

        ArrayList<Integer> appWidgetIds = getWidgetIdsForPosition(context, preference, position);
        if (appWidgetIds == null || appWidgetIds.size() == 0) return;

        for (int id : appWidgetIds) {
            refreshWidget(context, preference, id, false);
        }
    }

    /**
     * A null items list sends noteText to every matching widget as plain text. Otherwise the
     * checklist is rendered and noteText is ignored. Each widget id gets its own preference writes
     * and its own redraw.
     */
    public static void updateWidgetsForPosition(
            Context context,
            SharedPreferences preference,
            long position,
            String noteTitle,
            String noteText,
            List<CheckListItem> items
    ) {
        if (position < 0) return;

        ArrayList<Integer> appWidgetIds = getWidgetIdsForPosition(context, preference, position);
        if (appWidgetIds == null || appWidgetIds.size() == 0) return;

        for (int id : appWidgetIds) {
            if (items == null) {
                saveWidgetText(context, preference, noteTitle, noteText, id);
            } else {
                saveWidgetWithList(context, preference, noteTitle, items, id);
            }
        }

    }

    /**
     * Streams the body into getFilesDir()/fileName in 4 KB chunks. A read or write error returns
     * false, and the file may then hold a partial download. If the read succeeds but closing a
     * stream throws, the outer catch turns the result into false.
     */
    public static boolean downloadToFile(Context context, ResponseBody body, String fileName) {
        try {
            File file = new File(context.getFilesDir(), fileName);

            InputStream input = null;
            OutputStream output = null;

            try {
                byte[] buffer = new byte[4096];

                input = body.byteStream();
                output = new FileOutputStream(file);

                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }

                output.flush();
                return true;

            } catch (IOException e) {
                return false;
            } finally {
                if (input != null) input.close();
                if (output != null) output.close();
            }

        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Compares each widget's "position_id" value, -1 when absent, with the given position. The
     * list is empty, never null, when nothing matches.
     */
    public static ArrayList<Integer> getWidgetIdsForPosition(Context context, SharedPreferences sharedPreferences, long position) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Get the component name of your widget
        ComponentName thisWidget = new ComponentName(context, NoteAppWidget.class);

        // Get all the app widget IDs for your widget
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        ArrayList<Integer> ids = new ArrayList<>();

        // Collect the widgets bound to the given position
        for (int appWidgetId : appWidgetIds) {
            long widgetPosition = sharedPreferences.getLong("position_id" + appWidgetId, -1);

            if (widgetPosition == position) {
                ids.add(appWidgetId);
            }
        }
        return ids;
    }

    public static int[] getWidgetIds(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Get the component name of your widget
        ComponentName thisWidget = new ComponentName(context, NoteAppWidget.class);

        // Get all the app widget IDs for your widget
        return appWidgetManager.getAppWidgetIds(thisWidget);
    }

    /**
     * Multiplies the color's existing alpha rather than replacing it: 0x80FF0000 (alpha 128) with
     * 0.5 gives alpha 64. An opaque color with 0.3 gives round(76.5) = 77.
     */
    public static int withAlpha(int color, float alpha) {
        alpha = Math.round(Color.alpha(color) * alpha);
        return Color.argb(
                (int) alpha,
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        );
    }

    /**
     * Same as toFloat: the division by 1 leaves the value unchanged.
     */
    public static float intToFloat(int value) {
        return (float) value / 1;
    }

    /**
     * Reads the framework's "navigation_bar_height" dimen in pixels, or 0 when the resource id is
     * not found. The value does not depend on whether the bar is currently shown.
     */
    public static int getNavigationBarHeight(Activity activity) {
        int navigationBarHeight = 0;
        int resourceId = activity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            navigationBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return navigationBarHeight;
    }

    /**
     * Same lookup as getNavigationBarHeight, for "status_bar_height".
     */
    public static int getStatusBarHeight(Activity activity) {
        int statusBarHeight = 0;
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * ScriptIntrinsicBlur accepts radii above 0 and up to 25, and values outside that range make
     * setRadius throw. The element is taken from an allocation of the output bitmap, so the script
     * matches its pixel format. Every RenderScript object made here is destroyed before return.
     */
    private static Bitmap blurBitmap(Context context, Bitmap source, float radius, int numBlur) {
        Bitmap blurred = Bitmap.createBitmap(source);

        // Create a RenderScript context
        RenderScript rs = RenderScript.create(context);

        // Create a ScriptIntrinsicBlur object
        ScriptIntrinsicBlur blurScript = ScriptIntrinsicBlur.create(rs, Allocation.createFromBitmap(rs, blurred).getElement());

        // Create allocation from source bitmap
        Allocation input = Allocation.createFromBitmap(rs, source);

        // Create allocation for the blurred bitmap
        Allocation output = Allocation.createFromBitmap(rs, blurred);

        // Perform the blur operation multiple times
        for (int i = 0; i < numBlur; i++) {
            blurScript.setRadius(radius);
            blurScript.setInput(input);
            blurScript.forEach(output);

            // Reload the input allocation from the blurred bitmap
            input.copyFrom(blurred);
        }

        // Copy the final blurred bitmap back to the blurred variable
        output.copyTo(blurred);

        // Release resources
        input.destroy();
        output.destroy();
        blurScript.destroy();
        rs.destroy();

        return blurred;
    }

    /**
     * Blurs a smaller copy and stretches it back, so the blur looks wider than the radius alone
     * would make it. Example: 1080x1920 with scale 4 is blurred at 270x480 and then returned at
     * 1080x1920. A scale of 0 throws ArithmeticException, and a scale larger than either side
     * gives a zero size, which createScaledBitmap rejects.
     */
    public static Bitmap blurBitmapScaled(Context context, Bitmap source, int scale, float radius) {
        // Scale down the source bitmap
        int scaledWidth = source.getWidth() / scale;
        int scaledHeight = source.getHeight() / scale;
        Bitmap scaledSource = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, false);

        // Apply blur to the scaled bitmap
        Bitmap blurred = blurBitmap(context, scaledSource, radius, 1);

        // Scale up the blurred bitmap back to the original size
        Bitmap blurredScaled = Bitmap.createScaledBitmap(blurred, source.getWidth(), source.getHeight(), false);

        return blurredScaled;
    }

    /**
     * Draws into a new ARGB_8888 bitmap so the alpha (0 to 255) applies whatever the source's
     * format is. The original is left unchanged.
     */
    public static Bitmap setBitmapAlpha(Bitmap original, int alpha) {
        Bitmap transparentBitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(transparentBitmap);
        Paint paint = new Paint();
        paint.setAlpha(alpha);
        canvas.drawBitmap(original, 0, 0, paint);
        return transparentBitmap;
    }

    /**
     * Window.setStatusBarColor and setNavigationBarColor only take effect when
     * FLAG_TRANSLUCENT_STATUS is clear and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so the flags
     * are set first. The status bar color is changed only when statusBar is true.
     */
    public static void setBarColors(Activity activity, boolean statusBar) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setNavigationBarColor(activity.getResources().getColor(R.color.colorBackgroundSetting));
        if (statusBar) {
            window.setStatusBarColor(activity.getResources().getColor(R.color.colorBackgroundSetting));
        }
    }

    /**
     * Uses the deprecated Display.getMetrics, which reports the app's usable area and may leave
     * out system decorations.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        return outMetrics;
    }

    /**
     * The source is deleted only once the crop is saved, and kept when newName equals currentName.
     * A file that cannot be decoded throws inside the try and gives false.
     */
    public static boolean cropAndSaveImage(Context context, String currentName, String newName, float aspectWidth, float aspectHeight) {
        File file = new File(context.getFilesDir(), currentName);
        if (!file.exists()) {
            return false;
        }

        try {
            String filePath = file.getAbsolutePath();
            // decodeFile returns null for an unreadable image, and cropCenter then throws on
            // null.getWidth(), which the catch below turns into false.
            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
            bitmap = cropCenter(bitmap, aspectWidth, aspectHeight);
            boolean saved = saveBitmapPng(context, bitmap, newName);
            if (saved && !newName.equals(currentName)) file.delete();
            return saved;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keeps the full height when the source is wider than the target ratio, and the full width
     * otherwise, then centers the cut. Example: 4000x3000 to 1:1 gives 3000x3000 from x = 500.
     * Example: 1000x2000 to 16:9 gives 1000x562 from y = 719. The int casts truncate, so each crop
     * side can be one pixel short of the exact ratio.
     */
    private static Bitmap cropCenter(Bitmap source, float targetAspectWidth, float targetAspectHeight) {
        int widthBitmap = source.getWidth();
        int heightBitmap = source.getHeight();

        // Calculate the target aspect ratio and the source aspect ratio.
        float targetRatio = targetAspectWidth / targetAspectHeight;
        float sourceRatio = (float) widthBitmap / heightBitmap;

        // Calculate the new width and height based on the target aspect ratio.
        int newWidth, newHeight;

        if (sourceRatio > targetRatio) {
            // Source image is wider than the target aspect ratio.
            newHeight = heightBitmap;
            newWidth = (int) (targetRatio * newHeight);
        } else {
            // Source image is taller than the target aspect ratio.
            newWidth = widthBitmap;
            newHeight = (int) (newWidth / targetRatio);
        }

        int cropStartX = (widthBitmap - newWidth) / 2;
        int cropStartY = (heightBitmap - newHeight) / 2;

        return Bitmap.createBitmap(source, cropStartX, cropStartY, newWidth, newHeight);
    }

    /**
     * Returns null until the layout has been measured, because width and height are 0 before the
     * first layout pass. It also returns null when the file cannot be decoded.
     */
    public static Bitmap scaleBitmapToLayout(LinearLayout linearLayout, String path) {
        int layoutWidth = linearLayout.getWidth();
        int layoutHeight = linearLayout.getHeight();

        if (layoutWidth <= 0 || layoutHeight <= 0) {
            return null;
        }

        Bitmap bitmap = BitmapFactory.decodeFile(path);

        if (bitmap == null) {
            return null;
        }

        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return null;
        }

        // Calculate scale that fills the smaller dimension
        float scale = Math.max(
                (float) layoutWidth / bitmap.getWidth(),
                (float) layoutHeight / bitmap.getHeight()
        );

        // Scale proportionally (no distortion)
        Bitmap scaled = Bitmap.createBitmap(
                bitmap,
                0, 0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                scaleMatrix(scale),
                true
        );

        // Crop to exact layout bounds (center crop)
        int xOffset = (scaled.getWidth() - layoutWidth) / 2;
        int yOffset = (scaled.getHeight() - layoutHeight) / 2;

        return Bitmap.createBitmap(
                scaled,
                xOffset,
                yOffset,
                layoutWidth,
                layoutHeight
        );
    }

    /**
     * Maps only the listed sizes: 600 and 800 give 2, 1000 gives 3. All other values, including
     * 200 and 400, give 1.
     */
    public static int getSampleSize(int imageSize) {
        switch (imageSize) {
            case 200:
            case 400:
                return 1;

            case 600:
            case 800:
                return 2;

            case 1000:
                return 3;
        }

        return 1;
    }

    /**
     * The two resource arrays are read as parallel lists: a color found at index i in
     * arr_color_apply is replaced by arr_background[i], and the first match wins. A color that is
     * not found is returned unchanged.
     */
    public static int getBackgroundColor(int color, Context context) {
        int[] backgrounds = context.getResources().getIntArray(R.array.arr_background);
        int[] applyColors = context.getResources().getIntArray(R.array.arr_color_apply);

        // Map an applied color to the background color at the same index
        for (int i = 0; i < applyColors.length; i++) {
            if (color == applyColors[i]) {
                color = backgrounds[i];
                break;
            }
        }
        return color;
    }

    /**
     * Equal x and y factors scale both sides by the same amount, so the aspect ratio is kept.
     */
    private static Matrix scaleMatrix(float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return matrix;
    }

    /**
     * TO_HTML_PARAGRAPH_LINES_INDIVIDUAL is the Android Html option that writes each
     * newline-separated line as its own paragraph.
     */
    public static String editableToHtml(Editable editable) {
        return HtmlConverter.toHtml(editable, Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL);
    }

}
