/*
 * Writes a language code into the preferences, then reads back the first locale of a context
 * wrapped by LocaleContextWrapper.wrap.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Screens show the language chosen in the language settings. */
@RunWith(RobolectricTestRunner.class)
public class LocaleContextWrapperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void appliesTheStoredLanguage() {
        // With nothing stored, the wrapper keeps the environment's default English.
        assertEquals("en", language());
        store("fr");
        assertEquals("fr", language());
        // Vietnamese is stored as "vn"
        store("vn");
        assertEquals("vi", language());
    }

    private void store(String code) {
        // commit writes synchronously, so the very next wrap already sees the code.
        context.getSharedPreferences("PREFS_LANGUAGE", Context.MODE_PRIVATE).edit().putString("languageCode", code).commit();
    }

    private String language() {
        return LocaleContextWrapper.wrap(context).getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
