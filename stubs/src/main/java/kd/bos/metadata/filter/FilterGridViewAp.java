// Stand-in for the Kingdee Cosmic platform: the common-filter view of a list's filter.
package kd.bos.metadata.filter;

import kd.bos.metadata.form.ContainerAp;

public class FilterGridViewAp extends ContainerAp<FilterGridViewAp> {
}
