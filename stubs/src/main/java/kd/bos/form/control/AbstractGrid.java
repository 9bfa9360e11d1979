// Stand-in for the Kingdee Cosmic platform: base of grid controls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.events.HyperLinkClickListener;

/** A grid is a container: its items are the columns' field controls. */
public class AbstractGrid extends Container {

    private EntryState entryState = new EntryState();
    protected final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();

    public EntryState getEntryState() {
        return entryState;
    }

    public void clearEntryState() {
        entryState = new EntryState();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkClickListeners() {
        return hyperLinkClickListeners;
    }
}
