// Stand-in for the Kingdee Cosmic platform: event args when a control is created.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class OnGetControlArgs extends EventObject {

    private final String key;
    private Control control;

    public OnGetControlArgs(Object source, String key, Control control) {
        super(source);
        this.key = key;
        this.control = control;
    }

    public String getKey() {
        return key;
    }

    public Control getControl() {
        return control;
    }

    /** Replaces the control the form uses for this key. */
    public void setControl(Control control) {
        this.control = control;
    }
}
