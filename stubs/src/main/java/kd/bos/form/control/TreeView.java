// Stand-in for the Kingdee Cosmic platform: a tree control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expandedNodeIds = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeCheckListener> treeNodeCheckListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();

    /**
     * The tree methods in this stub only edit lists kept on the object. The platform's tree sends
     * nodes, expansion and checks to the client instead.
     */
    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void expand(String nodeId) {
        expandedNodeIds.add(nodeId);
    }

    public List<String> getExpandedNodeIds() {
        return expandedNodeIds;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void checkNodes(List<TreeNode> checked) {
        for (TreeNode node : checked) {
            if (!treeState.getCheckedNodeIds().contains(node.getId())) {
                treeState.getCheckedNodeIds().add(node.getId());
            }
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.getCheckedNodeIds().removeAll(nodeIds);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        treeNodeCheckListeners.add(listener);
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return treeNodeCheckListeners;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }
}
