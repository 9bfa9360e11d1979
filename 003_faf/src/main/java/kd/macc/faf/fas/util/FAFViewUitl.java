/*
 * Sets a form control's displayed text by passing a "text" LocaleString into the view's control
 * metadata update.
 */
package kd.macc.faf.fas.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public class FAFViewUitl {
    public static void updateName (IFormView view, String key, String text) {
        Map<String , Object> data = new HashMap<>();
        data.put ("text", new LocaleString(text));
        view.updateControlMetadata(key, data);
    }
}
