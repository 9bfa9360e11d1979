// Stand-in for the Kingdee Cosmic platform: listener of grid selection changes.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

    void selectRowsChange(SelectRowsEvent e);
}
