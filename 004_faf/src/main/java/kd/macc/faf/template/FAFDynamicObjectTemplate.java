/*
 * Builds DynamicObject instances of one entity from fixed property values plus rows held by an
 * FAFTemplate. getDynamicObjects takes each row of the template's values list, merges the
 * template's base properties with this object's own and maps the template's field list onto the
 * row. It then creates one object per row. getOneDynamicObject builds a single object from this
 * object's own properties alone. Fields that are arrays describe child entry collections, and
 * their column names are recorded in entryPropsMap so getDynamicObject can expand the rows.
 */
package kd.macc.faf.template;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @program: FAFDynamicObjectTemplate
 * @description: FAF动态实体模板
 **/
public class FAFDynamicObjectTemplate {

    private final String entityName;

    /**
     * Properties set on every built object, kept in insertion order; they override same-named keys
     * from the template's base properties.
     */
    private final Map<String, Object> propsMap = new LinkedHashMap<>();

    /**
     * Maps an entry key to that entry's field array, which holds the column names followed by the
     * key itself. fillPropsMap fills it, and getDynamicObject reads it to expand entry rows.
     */
    private final Map<String, Object[]> entryPropsMap = new LinkedHashMap<>();

    private FAFTemplate paTemplate;

    /**
     * Starts with a new FAFTemplate until template(FAFTemplate) replaces it.
     */
    private FAFDynamicObjectTemplate(String entityName) {
        this.entityName = entityName;
        this.paTemplate = new FAFTemplate();
    }

    public static FAFDynamicObjectTemplate create(String entityName) {
        return new FAFDynamicObjectTemplate(entityName);
    }

    public FAFTemplate.Builder template() {
        return FAFTemplate.builder(this);
    }

    public FAFDynamicObjectTemplate propsCommon() {
        // Standard audit values: the current user as creator, the current time, and the Character
        // values 'C' for status and '1' for enable.
        propsMap.put("creator", RequestContext.get().getCurrUserId());
        propsMap.put("createtime", new Date());
        propsMap.put("status", 'C');
        propsMap.put("enable", '1');
        return this;
    }

    public FAFDynamicObjectTemplate template(FAFTemplate template) {
        this.paTemplate = template;
        return this;
    }

    public FAFDynamicObjectTemplate put(String prop, Object value) {
        propsMap.put(prop, value);
        return this;
    }

    /**
     * A List value is not an array, so getDynamicObject sets it directly instead of expanding it
     * into entry rows.
     */
    public FAFDynamicObjectTemplate put(String prop, List<Map<String, Object>> value) {
        propsMap.put(prop, value);
        return this;
    }

    public DynamicObject[] getOneDynamicObject() {
        return new DynamicObject[]{getDynamicObject(propsMap)};
    }

    public DynamicObject[] getDynamicObjects() {
        // One object per row: for example, three rows yield an array of three objects, and an
        // empty list yields an empty array.
        List<Object[]> valuesList = paTemplate.getValuesList();
        DynamicObject[] dynamicObjects = new DynamicObject[valuesList.size()];

        for (int i = 0; i < valuesList.size(); i++) {
            Object[] objects = valuesList.get(i);
            Map<String, Object> propsMaps = fillPropsMaps(objects);
            dynamicObjects[i] = getDynamicObject(propsMaps);
        }
        return dynamicObjects;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> fillPropsMaps(Object[] values) {
        // Base properties go in first and the row's field values after them, so a field named like
        // a common property takes the row's value.
        Map<String, Object> propsMap = getPropsMap();
        Object[] fields = paTemplate.getFields();
        fillPropsMap(propsMap, fields, values);
        return propsMap;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> getPropsMap() {
        // Own properties are copied into the map returned by the template, overriding its entries
        // with the same key.
        Map<String, Object> propsMap = paTemplate.getPropsMap();
        Set<Map.Entry<String, Object>> entries = this.propsMap.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            propsMap.put(entry.getKey(), entry.getValue());
        }
        return propsMap;
    }

    @SuppressWarnings("unchecked")
    private void fillPropsMap(Map<String, Object> propsMap, Object[] fields, Object[] values) {
        // fields and values are aligned by index, so values must be at least as long as fields.
        for (int i = 0; i < fields.length; i++) {
            Object field = fields[i];
            Object value = values[i];
            // An array field paired with an array value is an entry. For field
            // {"qty","price","entry"} and value {{1,5},{2,7}} the key is "entry". getDynamicObject
            // later adds two entry rows: qty=1 with price=5, and qty=2 with price=7.
            if (field.getClass().isArray() && value.getClass().isArray()) {
                Object[] entryFields = (Object[]) field;
                Object[] entryValues = (Object[]) value;
                String entryKey = String.valueOf(entryFields[entryFields.length - 1]);
                entryPropsMap.put(entryKey, entryFields);
                propsMap.put(entryKey, entryValues);
                continue;
            }
            // Fields that are neither a String nor such an array pair are skipped.
            if (field instanceof String) {
                propsMap.put((String) field, value);
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    public DynamicObject getDynamicObject(Map<String, Object> propsMap) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        Set<Map.Entry<String, Object>> entries = propsMap.entrySet();
        for (Map.Entry<String, Object> row : entries) {
            Object value = row.getValue();
            // Array values become entry rows, and their key must already be registered in
            // entryPropsMap by fillPropsMap; any other value, null included, is set as a plain
            // property.
            if (value != null && value.getClass().isArray()) {
                DynamicObjectCollection dynamicObjects = dynamicObject.getDynamicObjectCollection(row.getKey());
                Object[] entryRows = (Object[]) value;
                for (Object entryRow : entryRows) {
                    // addNew appends one row to the entry collection for each element of the value
                    // array.
                    DynamicObject entryDynamicObject = dynamicObjects.addNew();
                    Object[] entryFields = entryPropsMap.get(row.getKey());
                    Object[] entryRowData = (Object[]) entryRow;
                    setDynamicObjects(entryDynamicObject, toMap(entryFields, entryRowData));
                }
            } else {
                dynamicObject.set(row.getKey(), row.getValue());
            }
        }
        return dynamicObject;
    }

    private Map<String, Object> toMap(Object[] entryFields, Object[] entryRowData) {

        // A HashMap, so entry columns are set in no particular order.
        Map<String, Object> objectHashMap = new HashMap<>();
        // Stops before the last field because that element is the entry key, not a column;
        // non-String columns are skipped.
        for (int i = 0; i < entryFields.length - 1; i++) {
            if (entryFields[i] instanceof String) {
                objectHashMap.put((String) entryFields[i], entryRowData[i]);
            }
        }
        return objectHashMap;
    }

    @SuppressWarnings({"unchecked"})
    private void setDynamicObjects(DynamicObject dynamicObject, Map<String, Object> entryRow) {
        Set<Map.Entry<String, Object>> entries = entryRow.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            dynamicObject.set(entry.getKey(), entry.getValue());
        }
    }
}
