// Stand-in for the Kingdee Cosmic platform: the grid view of a list, parent of its columns.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class ListGridViewAp extends ContainerAp<ListGridViewAp> {
}
