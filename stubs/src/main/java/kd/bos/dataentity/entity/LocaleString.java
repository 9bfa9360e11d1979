// Stand-in for the Kingdee Cosmic platform: a text in several languages (language code -> text); toString gives the current language's text.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    /** The language of the run. */
    private static final String CURRENT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String text) {
        setLocaleValue(text);
    }

    public String getLocaleValue() {
        String text = get(CURRENT_LANG);
        if (text == null && !isEmpty()) {
            text = values().iterator().next();
        }
        return text;
    }

    public void setLocaleValue(String text) {
        put(CURRENT_LANG, text);
    }

    public void setItem(String lang, String text) {
        put(lang, text);
    }

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}
