// Stand-in for the Kingdee Cosmic platform: a base-data field control.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailListener;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<BeforeF7ViewDetailListener> beforeF7ViewDetailListeners = new ArrayList<>();
    private boolean pickerRequested;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public void addBeforeF7ViewDetailListener(BeforeF7ViewDetailListener listener) {
        beforeF7ViewDetailListeners.add(listener);
    }

    public List<BeforeF7ViewDetailListener> getBeforeF7ViewDetailListeners() {
        return beforeF7ViewDetailListeners;
    }

    /** Asks the form to open this field's picker, as a click on the field would. */
    public void click() {
        // Only sets a flag in this stub, unlike the platform, where a picker opens.
        pickerRequested = true;
    }

    public boolean isPickerRequested() {
        return pickerRequested;
    }

    public void setPickerRequested(boolean pickerRequested) {
        this.pickerRequested = pickerRequested;
    }
}
