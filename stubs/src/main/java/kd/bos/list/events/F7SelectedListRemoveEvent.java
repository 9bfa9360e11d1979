// Stand-in for the Kingdee Cosmic platform: event of an item removed from a picker's selected list.
package kd.bos.list.events;

import java.util.EventObject;

public class F7SelectedListRemoveEvent extends EventObject {

    private final Object param;

    public F7SelectedListRemoveEvent(Object source, Object param) {
        super(source);
        this.param = param;
    }

    /** The value of the removed item. */
    public Object getParam() {
        return param;
    }
}
