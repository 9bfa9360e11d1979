// Stand-in for the Kingdee Cosmic platform: the selected-items list of a picker.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveAllListener;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {

    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<F7SelectedListRemoveListener> removeListeners = new ArrayList<>();
    private final List<F7SelectedListRemoveAllListener> removeAllListeners = new ArrayList<>();

    public List<ValueTextItem> getItems() {
        return items;
    }

    public void addItems(List<ValueTextItem> newItems) {
        items.addAll(newItems);
    }

    public void removeAllItems() {
        items.clear();
    }

    public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
        removeListeners.add(listener);
    }

    public List<F7SelectedListRemoveListener> getRemoveListeners() {
        return removeListeners;
    }

    public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveAllListener listener) {
        removeAllListeners.add(listener);
    }

    public List<F7SelectedListRemoveAllListener> getRemoveAllListeners() {
        return removeAllListeners;
    }
}
