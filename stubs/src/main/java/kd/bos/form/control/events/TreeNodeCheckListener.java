// Stand-in for the Kingdee Cosmic platform: listener of tree node checks.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent e);
}
