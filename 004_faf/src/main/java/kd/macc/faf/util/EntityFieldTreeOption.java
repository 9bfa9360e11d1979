/*
 * Holds the settings that steer the node handle: the entity type to walk, the parent node for the
 * root, whether entries are read, a property class used as a filter, the expression type, and
 * flags for the id field and base-data search. create returns a package-private concrete subclass.
 */
package kd.macc.faf.util;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.tree.TreeNode;

public abstract class EntityFieldTreeOption {
    public EntityFieldTreeOption(){
    }
    public static EntityFieldTreeOption create(){
        return new  EntityFieldTreeOptionImpl();
    }
  private IDataEntityType entityType;
  private boolean readEntryEntity;
  /**
   * When null, no type filter applies. When it is DecimalProp, BigIntProp properties are dropped
   * and base-data fields may be walked as sub-entities.
   */
  private Class<?> fieldType;
  private TreeNode parentNode;
  private ExpressionType exprType;
  /**
   * Off by default, so an id field without a display name gets no node.
   */
  private boolean includeID = false;
  /**
   * On by default, but it only takes effect when fieldType is DecimalProp.
   */
  private boolean searchSubBaseData = true;

  public boolean isReadEntryEntity() {
    return readEntryEntity;
  }

  public void setReadEntryEntity(boolean readEntryEntity) {
    this.readEntryEntity = readEntryEntity;
  }

  public Class<?> getFieldType() {
    return fieldType;
  }

  public void setFieldType(Class<?> fieldType) {
    this.fieldType = fieldType;
  }

  public TreeNode getParentNode() {
    return parentNode;
  }

  public void setParentNode(TreeNode parentNode) {
    this.parentNode = parentNode;
  }

  public ExpressionType getExprType() {
    return exprType;
  }

  public void setExprType(ExpressionType exprType) {
    this.exprType = exprType;
  }

  public IDataEntityType getEntityType() {
    return entityType;
  }

  public void setEntityType(IDataEntityType entityType) {
    this.entityType = entityType;
  }

  public boolean isIncludeID() {
    return includeID;
  }

  public void setIncludeID(boolean includeID) {
    this.includeID = includeID;
  }

  public boolean isSearchSubBaseData() {
    return searchSubBaseData;
  }

  public void setSearchSubBaseData(boolean searchSubBaseData) {
    this.searchSubBaseData = searchSubBaseData;
  }
}
