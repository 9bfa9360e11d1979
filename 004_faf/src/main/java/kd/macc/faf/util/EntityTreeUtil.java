/*
 * Links fields into a tree: getEntityFieldNodes hands the option to EntityFieldNodeHandle, and
 * buildBillTree joins a flat node list into one tree by parent id.
 */
package kd.macc.faf.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;

public class EntityTreeUtil {

  public static EntityFieldTreeResult getEntityFieldNodes(EntityFieldTreeOption option) {
    EntityFieldNodeHandle handle = new EntityFieldNodeHandle(option);
    return handle.getNodes();
  }
  
  
  /**
   * 构建单据树头
   */
  public static TreeNode buildBillTree(List<TreeNode> fieldNodes) {
    TreeNode root = null;
    Map<String, TreeNode> nodeMap = new HashMap<>();
    for (TreeNode node : fieldNodes) {
      // When several nodes have a blank parent id, the last one becomes the root.
      if (StringUtils.isBlank(node.getParentid())) {
        root = node;
      }
      if (StringUtils.isNotBlank(node.getId())) {
        nodeMap.put(node.getId(), node);
      }
    }
    if (root == null) {
      // Without such a node, a new root with id "0" heads the tree.
      root = new TreeNode("", "0",ResManager.loadKDString("单据字段列表", "EntityTreeUtil_0", "macc-faf-common", new Object[0]));
    }
    for (TreeNode node : fieldNodes) {
      if (node == null || node.getId() == null) {
        continue;
      }
      // Nodes whose parent id is blank or not in the list hang directly under the root.
      TreeNode parentNode = root;
      if (StringUtils.isNotBlank(node.getParentid()) && nodeMap.containsKey(node.getParentid())) {
        parentNode = nodeMap.get(node.getParentid());
      }
      // Stops the list's own root from being added as its own child.
      if (parentNode != null && !node.getId().equals(parentNode.getId())) {
        parentNode.addChild(node);
      }
    }
    // 添加将表头展开
    root.setIsOpened(true);
    return root;
  }

}
