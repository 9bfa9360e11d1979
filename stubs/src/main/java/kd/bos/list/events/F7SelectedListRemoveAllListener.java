// Stand-in for the Kingdee Cosmic platform: listener of a picker's selected list being cleared.
package kd.bos.list.events;

import java.util.EventObject;

public interface F7SelectedListRemoveAllListener {

    void removeAll(EventObject e);
}
