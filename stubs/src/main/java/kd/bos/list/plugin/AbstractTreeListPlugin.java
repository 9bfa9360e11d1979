// Stand-in for the Kingdee Cosmic platform: base class of tree list plug-ins.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.list.TreeModel;

public class AbstractTreeListPlugin extends AbstractListPlugin {

    private TreeModel treeModel;

    public TreeModel getTreeModel() {
        return treeModel;
    }

    public void setTreeModel(TreeModel treeModel) {
        this.treeModel = treeModel;
    }

    public void initializeTree(EventObject e) {
    }

    public void beforeClick(BeforeClickEvent evt) {
    }
}
