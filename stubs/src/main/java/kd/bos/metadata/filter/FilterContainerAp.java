// Stand-in for the Kingdee Cosmic platform: the filter container of a list.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FilterContainerAp extends ContainerAp<FilterContainerAp> {

    private int grow;

    public void setGrow(int grow) {
        this.grow = grow;
    }
}
