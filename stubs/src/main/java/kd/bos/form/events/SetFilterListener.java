// Stand-in for the Kingdee Cosmic platform: listener asked for a list's filter.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
