// Stand-in for the Kingdee Cosmic platform: the quick-search view of a list's filter.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FastSearchGridViewAp extends ContainerAp<FastSearchGridViewAp> {
}
