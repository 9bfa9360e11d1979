// Stand-in for the Kingdee Cosmic platform: the card view of a list.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class ListCardViewAp extends ContainerAp<ListCardViewAp> {

    private int layoutStyle;

    public void setLayoutStyle(int layoutStyle) {
        this.layoutStyle = layoutStyle;
    }
}
