/*
 * Result of building an entity field tree: the nodes to show, plus the ids of entity and entry
 * nodes that are not fields.
 */
package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

/**
 * 实体字段树的构建结果
 */
public class EntityFieldTreeResult {

    /**
     * 字段节点及包含字段的实体(分录)节点
     */
    List<TreeNode> nodes = new ArrayList<>();

    /**
     * 不是字段的节点标识：实体、分录
     */
    Set<String> nonFields = new HashSet<>();

    /**
     * Returns the live list, so changes made by callers change this result.
     */
    public List<TreeNode> getNodes() {
        return nodes;
    }
}
