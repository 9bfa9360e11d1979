// Stand-in for the Kingdee Cosmic platform: builds the tree of an entity's properties (node id = property path).
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    /**
     * Root = the entity; a child per property. A base-data property gets a child per property of the referenced
     * entity ("prop.sub"; its primary key only with includeBDPropPK). Entries only with includeChildEntity, their
     * properties keyed "entry.prop" with includeEntryEntityAsKeyPrefix.
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", entityType.getName(), text(entityType.getName(), entityType.getDisplayName()));
        addProperties(root, entityType, "", option);
        return root;
    }

    private static void addProperties(TreeNode parent, IDataEntityType type, String prefix, PropTreeBuildOption option) {
        for (IDataEntityProperty property : type.getProperties()) {
            String id = prefix + property.getName();
            if (property instanceof EntryProp) {
                if (option.isIncludeChildEntity()) {
                    TreeNode entryNode = new TreeNode(parent.getId(), id, text(property.getName(), property.getDisplayName()));
                    parent.addChild(entryNode);
                    String entryPrefix = option.isIncludeEntryEntityAsKeyPrefix() ? id + "." : "";
                    addProperties(entryNode, ((EntryProp) property).getItemType(), entryPrefix, option);
                }
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), id, text(property.getName(), property.getDisplayName()));
            parent.addChild(node);
            if (property instanceof IBasedataField && ((IBasedataField) property).getComplexType() != null) {
                IDataEntityType refType = ((IBasedataField) property).getComplexType();
                for (IDataEntityProperty refProperty : refType.getProperties()) {
                    boolean isPk = refProperty == refType.getPrimaryKey();
                    if (refProperty instanceof EntryProp || (isPk && !option.isIncludeBDPropPK())) {
                        continue;
                    }
                    node.addChild(new TreeNode(id, id + "." + refProperty.getName(), text(refProperty.getName(), refProperty.getDisplayName())));
                }
            }
        }
    }

    private static String text(String name, Object displayName) {
        return displayName == null ? name : displayName.toString();
    }
}
