/*
 * Holds one row of the language list: a drawable resource id for the flag, the displayed name, and
 * the code that LanguageAdapter compares and stores.
 */
package language;

/**
 * A language the app offers: its flag, its name as listed and the code stored under "languageCode".
 */
public class LanguageItem {
    private int flagRes;
    private String name;
    private String code;

    public LanguageItem(int flagRes, String name, String code) {
        this.flagRes = flagRes;
        this.name = name;
        this.code = code;
    }

    public int getFlagRes() {
        return flagRes;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
