// Stand-in for the Kingdee Cosmic platform: a large text field control.
package kd.bos.form.field;

import java.util.Map;

public class LargeTextEdit extends TextEdit {

    /** Called when the user opens the field's detail editor; the base does nothing. */
    public void detailClick(Map<String, Object> args) {
    }
}
