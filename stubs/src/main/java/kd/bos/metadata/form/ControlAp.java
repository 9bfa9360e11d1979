// Stand-in for the Kingdee Cosmic platform: the appearance of a control in form metadata (position among its parent's children); T is the appearance type.
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public abstract class ControlAp<T> extends AbstractElement {

    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
