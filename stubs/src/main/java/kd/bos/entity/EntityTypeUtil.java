// Stand-in for the Kingdee Cosmic platform: builds the filter-grid columns of an entity type.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * A column a field (fieldName, fieldCaption, type: text, number, datetime, combo, basedata; compareTypes, the filter
 * field's); a base-data field gives "key.number" and "key.name" (caption "Field.编码", "Field.名称"). Primary keys,
 * entry sequences, base-data id companions and multi-select fields give none.
 */
public class EntityTypeUtil {

    /** The columns of the head's and the entries' fields. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        return createFilterColumns(entityType, true);
    }

    public List<Map<String, Object>> createFilterColumns(MainEntityType entityType, boolean withEntries) {
        List<Map<String, Object>> columns = new ArrayList<>();
        addColumns(entityType, entityType, withEntries, columns);
        return columns;
    }

    private static void addColumns(MainEntityType entityType, DynamicObjectType type, boolean withEntries, List<Map<String, Object>> columns) {
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (property instanceof EntryProp) {
                if (withEntries) {
                    addColumns(entityType, ((EntryProp) property).getItemType(), true, columns);
                }
                continue;
            }
            if (property instanceof ICollectionProperty || type.getPrimaryKey() == property || "seq".equals(name)
                    || (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp)) {
                continue;
            }
            String caption = property.getDisplayName() == null ? name : property.getDisplayName().toString();
            if (property instanceof BasedataProp) {
                addColumn(entityType, name + ".number", caption + ".编码", "basedata", columns);
                addColumn(entityType, name + ".name", caption + ".名称", "basedata", columns);
            } else {
                FilterField field = FilterField.create(entityType, name);
                int sqlType = field == null ? 12 : field.getFieldType();
                String kind = sqlType == 91 || sqlType == 93 ? "datetime" : sqlType == 12 ? "text" : "number";
                addColumn(entityType, name, caption, kind, columns);
            }
        }
    }

    private static void addColumn(MainEntityType entityType, String fieldName, String caption, String kind, List<Map<String, Object>> columns) {
        FilterField field = FilterField.create(entityType, fieldName);
        if (field == null) {
            return;
        }
        List<CompareTypeDto> compareTypes = new ArrayList<>();
        for (CompareType type : field.getCompareTypes()) {
            CompareTypeDto dto = new CompareTypeDto();
            dto.setId(type.getId());
            dto.setName(type.getName());
            compareTypes.add(dto);
        }
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("fieldCaption", caption);
        column.put("type", kind);
        column.put("compareTypes", compareTypes);
        columns.add(column);
    }
}
