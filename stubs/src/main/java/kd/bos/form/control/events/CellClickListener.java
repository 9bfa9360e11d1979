// Stand-in for the Kingdee Cosmic platform: listener of grid cell clicks.
package kd.bos.form.control.events;

public interface CellClickListener {

    void cellClick(CellClickEvent e);

    void cellDoubleClick(CellClickEvent e);
}
