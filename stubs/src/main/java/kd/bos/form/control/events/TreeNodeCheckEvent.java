// Stand-in for the Kingdee Cosmic platform: event of a checked tree node.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TreeNodeCheckEvent extends EventObject {

    private final boolean checked;

    public TreeNodeCheckEvent(Object source, boolean checked) {
        super(source);
        this.checked = checked;
    }

    public boolean getChecked() {
        return checked;
    }
}
