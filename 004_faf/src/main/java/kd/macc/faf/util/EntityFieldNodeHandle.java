/*
 * Builds a flat list of tree nodes that describe an entity type's fields. getNodes starts a
 * recursion over the type's properties. Entry properties recurse into their item type. Base-data
 * properties either recurse as a sub-entity (the decimal search case) or get a field node plus
 * nodes for their referenced properties. Every other property becomes a field node when it passes
 * the option's filters. Nodes, and the ids of entity and entry nodes, pile up in one result object
 * shared by every recursive call, so a second getNodes call on the same handle appends to the same
 * lists.
 */
package kd.macc.faf.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class EntityFieldNodeHandle {
  private static final Log log = LogFactory.getLog(EntityFieldNodeHandle.class);
  private EntityFieldTreeOption option;
  private EntityFieldTreeResult result = new EntityFieldTreeResult();

  public EntityFieldNodeHandle(EntityFieldTreeOption option) {
    this.option = option;
  }


  public EntityFieldTreeResult getNodes() {
    try {
      // Starts at the outermost level with no current entity node, so the root entity node gets
      // created, and with an empty prefix.
      buildFldTreeNodes(option.getEntityType(), option.getParentNode(),option.isReadEntryEntity(),option.isSearchSubBaseData(),null, "");
    } catch (CloneNotSupportedException e) {
      throw new RuntimeException(e);
    }
    if(option.getExprType() == ExpressionType.DynamicText){

    }
    return result;
  }


  /**
   * currentEntityNode is null only on the outermost call. There the entity's name becomes the node
   * id, and the node is parented to the option's parent node or to an empty id.
   */
  private void buildFldTreeNodes(IDataEntityType entityType, TreeNode parentNode, boolean readEntryEntity,boolean searchSubBaseData, TreeNode currentEntityNode, String prefix) throws CloneNotSupportedException {
    if (currentEntityNode == null) {
      String parentId = "";
      if (parentNode != null) {
        parentId = parentNode.getId();
      }
      //最外层时的情况
      String entityNodeId = entityType.getName();
      String entityNodeName = "";
      if (((EntityType)entityType).getDisplayName() != null) {
        entityNodeName = ((EntityType)entityType).getDisplayName().toString();
      }

      
      // nonFields collects the ids of entity and entry nodes, kept apart from field ids.
      result.nonFields.add(entityNodeId);
      currentEntityNode = new TreeNode(parentId, entityNodeId, entityNodeName);
    }
    
    // The count is taken before the loop, so the entity node is appended only if something below
    // it added a node. It is added after its descendants, so it follows them in the list.
    int oriNodeCount = result.nodes.size();
    for (IDataEntityProperty property : entityType.getProperties()) {
      if (property instanceof EntryProp) {
        // The entry name is recorded even when readEntryEntity is false.
        result.nonFields.add(property.getName());

        if (readEntryEntity) {
          IDataEntityType childEntity = ((EntityType)((EntryProp)property).getItemType());

          // alias为空说明不是正常实体字段
          if (StringUtils.isBlank(childEntity.getAlias())) {
            continue;
          }
          TreeNode entityNode = new TreeNode(currentEntityNode.getId(), property.getName(), ((EntryProp)property).getDisplayName().toString());
          // The new entry node becomes the current node of the recursive call, with its parent set
          // to the current entity node. The prefix is not extended, so fields inside entries keep
          // bare names as ids.
          buildFldTreeNodes(childEntity, currentEntityNode, readEntryEntity,searchSubBaseData, entityNode, prefix);
        }
      }
      else if(property instanceof BasedataProp && DecimalProp.class.equals(option.getFieldType()) && searchSubBaseData){
          BasedataProp bdProp = (BasedataProp)property;
          IDataEntityType bdType = bdProp.getComplexType();
          TreeNode entityNode = new TreeNode(currentEntityNode.getId(), property.getName(), ((BasedataProp)property).getDisplayName().toString());
          String pfx = property.getName();
          if (!StringUtils.isBlank(prefix)) {
            pfx = prefix + "." + property.getName();
          }
          buildFldTreeNodes(bdType, currentEntityNode, false,false, entityNode, pfx);
      }else {
        // 创建字段树节点
        TreeNode fldNode = buildFldTreeNode(property, currentEntityNode, prefix);
        
        if (fldNode != null) {
          result.nodes.add(fldNode);
          // 如果是基础资料字段，查找引用字段
          if (property instanceof BasedataProp) {
            BasedataProp bdProp = (BasedataProp)property;
            IDataEntityType bdType = bdProp.getComplexType();
            // 递归创建基础资料字段下的字段节点
            buildBDFldRefPropNodes(bdType, fldNode, bdProp.getName());
          }
        }
      }
    }
    
    // 存在子节点才添加
    if (oriNodeCount != result.nodes.size()) {
      result.nodes.add(currentEntityNode);
    }
  }

  /**
   * Adds nodes under the given field node for a base-data type's properties, skipping entries.
   * Each nested base-data level extends the dotted prefix, so "customer" becomes "customer.group"
   * and then "customer.group.parent".
   */
  private void buildBDFldRefPropNodes(IDataEntityType bdType, TreeNode bdFldNode, String prefix) {
    for (IDataEntityProperty property : bdType.getProperties()) {
      // 只获取非分录字段下的属性
      if (property instanceof EntryProp) {
        continue;
      }
      
      // 创建字段树节点
      TreeNode fldNode = buildFldTreeNode(property, bdFldNode, prefix);
      
      if (fldNode != null) {
        result.nodes.add(fldNode);
        // 如果是基础资料字段，查找引用字段
        if (property instanceof BasedataProp) {
          BasedataProp bdProp2 = (BasedataProp)property;
          IDataEntityType bdType2 = bdProp2.getComplexType();
          // 递归创建基础资料字段下的字段节点
          String prefix2 = prefix + "." + bdProp2.getName();
          buildBDFldRefPropNodes(bdType2, fldNode, prefix2);
        }
      }
    }
  }



  /**
   * Returns null when the property fails the type filter, when it has no display name (unless it
   * is the id field and includeID is set), or when its alias is empty. For example, an "id"
   * property with no display name passes only with includeID true, and its name then serves as its
   * caption. A DecimalProp filter also rejects BigIntProp properties even when they pass the
   * isInstance check.
   */
  private TreeNode buildFldTreeNode(IDataEntityProperty fldProperty, TreeNode parentNode, String prefix) {
    TreeNode fldNode = null;

    // 符合filterClass类型的节点才显示
    boolean isMatch = true;
    if (option.getFieldType() != null) {
      if (!option.getFieldType().isInstance(fldProperty)) {
        isMatch = false;
      }

      if(DecimalProp.class.equals(option.getFieldType()) && BigIntProp.class.isInstance(fldProperty)){
        isMatch = false;
      }
    }
    DynamicProperty prop = (DynamicProperty)fldProperty;
    if (!isMatch
        || (prop == null)
        // id字段保留，或者名称/描述不为空才生成该节点。
        || ((!option.isIncludeID() || !"id".equalsIgnoreCase(prop.getName())) && (prop.getDisplayName() == null))
        || (StringUtils.isEmpty(fldProperty.getAlias()))) {
      return null;
    }
    
    // 将前缀加入节点值中
    String fullPropName = StringUtils.isBlank(prefix) ? prop.getName() : prefix
        + "." + prop.getName();
    
    String fldNodeId = fullPropName;
    // For dynamic text the id is wrapped in braces, so "customer.name" becomes "{customer.name}".
    if(option.getExprType() == ExpressionType.DynamicText){
      fldNodeId = "{" + fullPropName + "}";
    }
    


    // 生成节点，赋值id，name
    String fldNodeName = "";
    fldNodeName = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().toString();
    fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);

    return fldNode;
  }
}
