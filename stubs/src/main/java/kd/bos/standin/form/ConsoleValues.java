// Stand-in for the Kingdee Cosmic platform: turns what the console user types into field values (base data by number or id, combos by caption) and stores the rows of load files.
package kd.bos.standin.form;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.IBasedataField;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.meta.MetadataRegistry;
import kd.bos.standin.orm.Orm;

public final class ConsoleValues {

    private ConsoleValues() {
    }

    /** "null" is no value; base data is given by number or id (several separated by commas), a combo by value or caption. */
    static Object parse(HostDataModel model, String key, String text, int row) {
        if (text == null || "null".equals(text)) {
            return null;
        }
        IDataEntityProperty property = model.property(key);
        if (property instanceof MulBasedataProp) {
            List<Object> ids = new ArrayList<>();
            for (String item : text.split(",")) {
                if (!item.trim().isEmpty()) {
                    ids.add(reference(((MulBasedataProp) property).getBaseEntityId(), item.trim()));
                }
            }
            return ids;
        }
        if (property instanceof IBasedataField) {
            String entity = ((IBasedataField) property).getBaseEntityId();
            if (property instanceof ItemClassProp && ((ItemClassProp) property).getTypePropName() != null) {
                Object type = model.getValue(((ItemClassProp) property).getTypePropName(), row);
                entity = type == null ? null : type.toString();
            }
            return text.isEmpty() ? null : reference(entity, text);
        }
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                if (!text.equals(item.getValue()) && item.getName() != null && text.equals(item.getName().toString())) {
                    return item.getValue();
                }
            }
        }
        return text;
    }

    /**
     * Stores the rows of a load file ({@code {"entity": [row, ...], ...}}) through the ORM, in the file's order an entity
     * at a time; saved (when given) is told each entity's saved rows.
     */
    public static void load(String json, BiConsumer<String, List<DynamicObject>> saved) {
        JSONObject entities = JSON.parseObject(json, Feature.OrderedField);
        for (Map.Entry<String, Object> entity : entities.entrySet()) {
            List<DynamicObject> objects = new ArrayList<>();
            for (Object row : (JSONArray) entity.getValue()) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity.getKey());
                fill(object, (JSONObject) row);
                objects.add(object);
            }
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
            if (saved != null) {
                saved.accept(entity.getKey(), objects);
            }
        }
    }

    /** Stores the rows of a load file that is a class-path resource beside that class. */
    public static void load(Class<?> near, String resource) {
        try (InputStream in = near.getResourceAsStream(resource)) {
            load(new String(in.readAllBytes(), StandardCharsets.UTF_8), null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Fills an object from a row of a load file: fields by key, entries as arrays of rows, base data by number or id
     * ({@code "M1"}, {@code 123}, {@code {"number": "M1"}} or {@code {"id": 123}}), multi-select base data as arrays.
     */
    public static void fill(DynamicObject target, JSONObject row) {
        DynamicObjectType type = target.getDynamicObjectType();
        for (Map.Entry<String, Object> field : row.entrySet()) {
            IDataEntityProperty property = type.getProperty(field.getKey());
            if (property == null) {
                throw new IllegalArgumentException(type.getName() + " has no field " + field.getKey());
            }
            Object value = field.getValue();
            if (property instanceof MulBasedataProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) target.get(property);
                for (Object item : items(value)) {
                    rows.addNew().set(((MulBasedataProp) property).getRefBaseProp(),
                            jsonReference(((MulBasedataProp) property).getBaseEntityId(), item));
                }
            } else if (property instanceof ICollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) target.get(property);
                for (Object item : items(value)) {
                    DynamicObject entryRow = rows.addNew();
                    if (entryRow.getDynamicObjectType().getProperty("seq") != null) {
                        entryRow.set("seq", rows.size());
                    }
                    fill(entryRow, (JSONObject) item);
                }
            } else if (property instanceof IBasedataField) {
                String entity = ((IBasedataField) property).getBaseEntityId();
                if (property instanceof ItemClassProp && ((ItemClassProp) property).getTypePropName() != null) {
                    Object entityType = target.get(((ItemClassProp) property).getTypePropName());
                    entity = entityType == null ? null : entityType.toString();
                }
                target.set(property, jsonReference(entity, value));
            } else {
                target.set(property, HostDataModel.coerce(property, value));
            }
        }
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof JSONArray) {
            items.addAll((JSONArray) value);
        } else if (value != null) {
            items.add(value);
        }
        return items;
    }

    private static Object jsonReference(String entity, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof JSONObject) {
            JSONObject ref = (JSONObject) value;
            if (ref.containsKey("id")) {
                return jsonReference(entity, ref.get("id"));
            }
            String number = ref.getString("number");
            DynamicObjectCollection rows = number == null ? new DynamicObjectCollection()
                    : Orm.query(entity, "id", new QFilter[] {new QFilter("number", "=", number)}, null, 1);
            if (rows.isEmpty()) {
                throw new IllegalArgumentException(entity + " has no row with number " + number);
            }
            return rows.get(0).get("id");
        }
        if (value instanceof Number) {
            MainEntityType type = MetadataRegistry.json(entity) == null ? null : MetadataRegistry.entityType(entity);
            return type == null || type.getPrimaryKey().getPropertyType() == Long.class ? (Object) ((Number) value).longValue()
                    : value.toString();
        }
        return reference(entity, value.toString());
    }

    /**
     * The id of the row of a base-data entity that the text names: its number, else the text as id. An entity
     * without stored rows (or without metadata) takes the text as its id.
     */
    public static Object reference(String entity, String text) {
        if (entity == null || MetadataRegistry.json(entity) == null) {
            return text;
        }
        MainEntityType type = MetadataRegistry.entityType(entity);
        boolean longKey = type.getPrimaryKey().getPropertyType() == Long.class;
        if (type.getAlias() == null) {
            return longKey && text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
        }
        if (type.getProperty("number") != null) {
            DynamicObjectCollection rows = Orm.query(entity, "id", new QFilter[] {new QFilter("number", "=", text)}, null, 1);
            if (!rows.isEmpty()) {
                return rows.get(0).get("id");
            }
        }
        if (!longKey) {
            return text;
        }
        if (text.matches("-?\\d+") && Orm.exists(entity, new QFilter[] {new QFilter("id", "=", Long.valueOf(text))})) {
            return Long.valueOf(text);
        }
        throw new IllegalArgumentException(entity + " has no row with number or id " + text);
    }
}
