// Stand-in for the Kingdee Cosmic platform: a field usable in a filter condition.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.meta.FilterFields;

public class FilterField {

    private String fieldName;
    private String fullFieldName;
    private int fieldType;
    private String defaultCompareTypeId;
    private final List<CompareType> compareTypes = new ArrayList<>();

    /** The field of that path (see {@link FilterFields}), or null when the entity has none. */
    public static FilterField create(MainEntityType entityType, String fieldName) {
        return FilterFields.create(entityType, fieldName);
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public void setFullFieldName(String fullFieldName) {
        this.fullFieldName = fullFieldName;
    }

    /** The field's value type as a java.sql.Types code. */
    public int getFieldType() {
        return fieldType;
    }

    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    public String getDefaultCompareTypeId() {
        return defaultCompareTypeId;
    }

    public void setDefaultCompareTypeId(String defaultCompareTypeId) {
        this.defaultCompareTypeId = defaultCompareTypeId;
    }

    public List<CompareType> getCompareTypes() {
        return compareTypes;
    }

    /** The compare type with this id, or null. */
    public CompareType getCompareType(String id) {
        for (CompareType type : compareTypes) {
            if (type.getId() != null && type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }
}
