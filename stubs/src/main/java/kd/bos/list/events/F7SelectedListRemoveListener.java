// Stand-in for the Kingdee Cosmic platform: listener of items removed from a picker's selected list.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {

    void remove(F7SelectedListRemoveEvent e);
}
