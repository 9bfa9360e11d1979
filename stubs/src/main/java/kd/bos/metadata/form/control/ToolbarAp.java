// Stand-in for the Kingdee Cosmic platform: the appearance of a toolbar.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

public class ToolbarAp extends ContainerAp<ToolbarAp> {
}
