/*
 * Holds the identity of a dynamically built form and adds typed fields to its metadata. The
 * constructors store only the number, name, application id and model type. The form and entity
 * metadata sit in protected fields that this class reads but never assigns, so they must be
 * populated before any add method runs. Each typed add method calls addField, which gives the new
 * field an index equal to the form's current item count. It then casts the returned control's
 * field to the requested type to set a default, a length range or combo items. The changed flag is
 * only a marker that callers set and read.
 */
package kd.macc.faf.util;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.designer.dao.IFormTemplate;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.util.StringUtils;

/**
 * 自定义表单构建信息
 */
public class CustomizedFormBuilderInfo implements Serializable {

  private static final long serialVersionUID = 3353447205684514804L;

  protected IFormTemplate formTemplate;

  protected String formNumber;

  protected String formName;

  protected FormMetadata formMeta;

  protected EntityMetadata entityMeta;

  protected MainEntity mainEntity;
  
  protected String entityMetaId;

  protected String formModelType;

  protected String dbRoute;

  protected boolean isDeveloper;

  protected String bizAppId;
  
  protected String bizUnitId;
  
  /**
   * A string-to-string map that this class only stores and hands back through its accessors.
   */
  protected Map<String, String> tableIndexMap;
  
  /**
   * 是否有更改
   */
  private boolean changed = false;

  /**
   * 是否有更改
   */
  public boolean isChanged() {
    return changed;
  }

  /**
   * 是否有更改
   */
  public void setChanged(boolean changed) {
    this.changed = changed;
  }

  /**
   * Defaults the model type to "BillFormModel". Like the other constructor, it leaves the metadata
   * fields, the database route and the unit id unset.
   */
  public CustomizedFormBuilderInfo(String formNumber, String formName, String bizAppId) {
    this(formNumber, formName, bizAppId, "BillFormModel");
  }
  
  /**
   * Only copies the four arguments, so getFormRootAp returns null until formMeta is assigned.
   */
  public CustomizedFormBuilderInfo(String formNumber, String formName, String bizAppId, String formModelType) {
    this.formNumber = formNumber;
    this.formName = formName;
    this.formModelType = formModelType;
    this.bizAppId = bizAppId;
  }

  @Override
  public String toString() {
    return "CustomizedFormBuilderInfo [formTemplate=" + this.formTemplate + ", formNumber="
        + this.formNumber + ", formName=" + this.formName + ", formMeta=" + this.formMeta
        + ", entityMeta=" + this.entityMeta + ", mainEntity=" + this.mainEntity + ", entityMetaId="
        + this.entityMetaId + ", formModelType=" + this.formModelType + ", dbRoute="
        + this.dbRoute + ", isDeveloper=" + this.isDeveloper + ", bizAppId=" + this.bizAppId + "]";
  }

  public Map<String, Object> buildFormDesignerDataMap(String lang) {
    // Delegates to the form metadata with the requested language, so formMeta must already be
    // assigned.
    return this.formMeta.buildDesignMeta(lang);
  }

  public FormAp getFormRootAp() {
    // Returns null while formMeta is unset. Both addField overloads call getId on this result
    // without a check.
    return (this.formMeta != null) ? this.formMeta.getRootAp() : null;
  }

  public FieldAp addDateField(String fieldNumber, String fieldName, String defaultValue) {
    // The date default is stored as the raw string. A null or empty default leaves the field's own
    // default untouched, and the same rule holds in every typed add method.
    FieldAp ap = addField(DateField.class, fieldNumber, fieldName, null);
    if (StringUtils.isNotEmpty(defaultValue)) {
      DateField df = (DateField)ap.getField();
      df.setDefValue(defaultValue);
    }

    return ap;
  }

  public FieldAp addDecimalField(String fieldNumber, String fieldName, String defaultValue) {
    FieldAp ap = addField(DecimalField.class, fieldNumber, fieldName, null);
    if (StringUtils.isNotEmpty(defaultValue)) {
      DecimalField bf = (DecimalField)ap.getField();
      // The default text is parsed with new BigDecimal, so "12.50" becomes 12.50 and text that is
      // not a number throws NumberFormatException.
      bf.setDefValue(new BigDecimal(defaultValue));
    }
    return ap;
  }

  public FieldAp addTextField(String fieldNumber, String fieldName, int maxLength,
      String defaultValue) {
    FieldAp ap = addField(TextField.class, fieldNumber, fieldName, null);
    TextField tf = (TextField)ap.getField();
    // The maximum length comes from the caller, while the minimum is always set to 0.
    tf.setMaxLength(maxLength);
    tf.setMinLength(0);
    if (StringUtils.isNotEmpty(defaultValue)) {
      tf.setDefValue(defaultValue);
    }
    return ap;
  }

  public FieldAp addBigIntField(String fieldNumber, String fieldName, String defaultValue) {
    FieldAp ap = addField(BigIntField.class, fieldNumber, fieldName, null);
    if (StringUtils.isNotEmpty(defaultValue)) {
      BigIntField bf = (BigIntField)ap.getField();
      // The big-integer default is also stored as a BigDecimal parsed from the string, so "100"
      // becomes 100.
      bf.setDefValue(new BigDecimal(defaultValue));
    }
    return ap;
  }

  public FieldAp addIntegerField(String fieldNumber, String fieldName, String defaultValue) {
    FieldAp ap = addField(IntegerField.class, fieldNumber, fieldName, null);
    if (StringUtils.isNotEmpty(defaultValue)) {
      IntegerField bf = (IntegerField)ap.getField();
      // The integer default likewise goes through new BigDecimal, so "7" is stored as a BigDecimal
      // and not as an int.
      bf.setDefValue(new BigDecimal(defaultValue));
    }
    return ap;
  }

  public FieldAp addComboField(String fieldNumber, String fieldName, String defaultValue,
      Map<String, String> itemMap) {
    FieldAp ap = addField(ComboField.class, fieldNumber, fieldName, null);
    ComboField cf = (ComboField)ap.getField();
    // Each map entry becomes one ComboItem built from a sequence number, the key wrapped in a
    // LocaleString, and the value. Sequence numbers count up from 0 in the map's iteration order:
    // a LinkedHashMap with two entries yields items 0 and 1 in insertion order, while a HashMap
    // gives no fixed order.
    List<ComboItem> comboItems = new ArrayList<>(itemMap.size());
    int i = 0;
    for (Map.Entry<String, String> item : itemMap.entrySet()) {
      comboItems.add(new ComboItem(i++, new LocaleString(item.getKey()), item.getValue()));
    }
    
    cf.setItems(comboItems);
    if (StringUtils.isNotEmpty(defaultValue)) {
      cf.setDefValue(defaultValue);
    }
    return ap;
  }

  public FieldAp addField(Class<? extends Field> fieldTypeClass, String fieldNumber,
      String fieldName, String basePropEntityName) {
    // The index is the form's current item count, or 0 when formMeta or its item list is null.
    // With 5 existing items, for example, the new field gets index 5.
    int fieldIndex =
        ((this.formMeta != null) && (this.formMeta.getItems() != null)) ? this.formMeta.getItems().size() : 0;
    // The root control id is passed as two separate arguments, and this overload passes null for
    // the assist type id and the referenced properties.
    return CustomizedDynamicFormBuilderUtil.createBasePropFields(fieldTypeClass, fieldNumber,
        fieldName, basePropEntityName, getFormRootAp().getId(), this.entityMeta,
        getFormRootAp().getId(), fieldIndex, null, null);
  }

  /**
   * Works like the four-argument overload but forwards assistTypeId and refProps to
   * createBasePropFields.
   */
  public FieldAp addField(Class<? extends Field> fieldTypeClass, String fieldNumber,
      String fieldName, String basePropEntityName, String assistTypeId, List<RefProp> refProps) {
    int fieldIndex =
        ((this.formMeta != null) && (this.formMeta.getItems() != null)) ? this.formMeta.getItems().size() : 0;
    return CustomizedDynamicFormBuilderUtil.createBasePropFields(fieldTypeClass, fieldNumber,
        fieldName, basePropEntityName, getFormRootAp().getId(), this.entityMeta,
        getFormRootAp().getId(), fieldIndex, assistTypeId, refProps);
  }

  public String getFormNumber() {
    return this.formNumber;
  }

  public String getFormName() {
    return this.formName;
  }

  public FormMetadata getFormMeta() {
    return this.formMeta;
  }

  public EntityMetadata getEntityMeta() {
    return this.entityMeta;
  }
  
  public void setDbRoute(String dbRoute) {
    this.dbRoute = dbRoute;
  }

  public void setDeveloper(boolean isDeveloper) {
    this.isDeveloper = isDeveloper;
  }
  
  public String getBizAppId() {
    return this.bizAppId;
  }
  
  public String getBizUnitId()
  {
    return this.bizUnitId;
  }
  
  public void setBizUnitId(String bizUnitId) {
    this.bizUnitId = bizUnitId;
  }

public Map<String, String> getTableIndexMap() {
	return tableIndexMap;
}

public void setTableIndexMap(Map<String, String> tableIndexMap) {
	this.tableIndexMap = tableIndexMap;
}
}
