// Stand-in for the Kingdee Cosmic platform: listener of clicks on a tree's nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    void treeNodeClick(TreeNodeEvent e);
}
