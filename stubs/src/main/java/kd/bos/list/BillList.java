// Stand-in for the Kingdee Cosmic platform: a bill list control.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.SetFilterListener;

public class BillList extends AbstractGrid {

    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private boolean refreshRequested;

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public List<SetFilterListener> getSetFilterListeners() {
        return setFilterListeners;
    }

    /** Asks the list to reload its rows. */
    public void refresh() {
        refreshRequested = true;
    }

    public boolean isRefreshRequested() {
        return refreshRequested;
    }

    public void setRefreshRequested(boolean refreshRequested) {
        this.refreshRequested = refreshRequested;
    }
}
