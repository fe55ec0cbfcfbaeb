/*
 * Builds a context whose resources use the app language saved in preferences instead of the device
 * language. Activities pass their base context through wrap in attachBaseContext, so every string
 * they load comes from that locale. wrap also sets the JVM default locale, which changes
 * formatting for the whole process, not only the wrapped screen.
 */
package app.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a screen the app language chosen in the language settings ("languageCode" in
 * PREFS_LANGUAGE, "en" until one is chosen) instead of the device language.
 */
public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("PREFS_LANGUAGE", Context.MODE_PRIVATE);
        String languageCode = prefs.getString("languageCode", "en");
        // The language list stores Vietnamese as "vn"; its ISO code is "vi".
        Locale locale = new Locale(languageCode.equals("vn") ? "vi" : languageCode);
        Locale.setDefault(locale);

        // The current configuration is copied so that only the locale and layout direction change,
        // while density, orientation and the rest stay as the device has them.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return new LocaleContextWrapper(context.createConfigurationContext(configuration));
    }
}
