// Stand-in for the Kingdee Cosmic platform: a row panel of a list's card view.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ContainerAp;

public class CardRowPanelAp extends ContainerAp<CardRowPanelAp> {
}
