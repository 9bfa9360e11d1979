// Stand-in for the Kingdee Cosmic platform: builds the runtime entity type (properties, entries, base-data references) from a form description.
package kd.bos.standin.meta;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;

/**
 * Property aliases are the column names and type aliases the table names (none for forms without tables). A
 * base-data field {@code key} is a {@link BasedataProp} plus its id property {@code key_id} (both on the column);
 * its complex type is {@link MetadataRegistry#referenceType} one level deeper. A base-data field with a "typeField" is an
 * {@link ItemClassProp} (its entity is the value of that field, an {@link ItemClassTypeProp}); one with "flex": true a
 * {@link FlexProp}.
 */
final class EntityTypeBuilder {

    /** Reference types at this depth hold only the primary key. */
    private static final int MAX_REFERENCE_DEPTH = 3;

    private EntityTypeBuilder() {
    }

    static MainEntityType build(JSONObject json) {
        String id = json.getString("id");
        boolean stored = Specs.hasTables(json);
        String table = Specs.table(json);
        MainEntityType type = new MainEntityType(id);
        type.setDisplayName(new LocaleString(json.getString("name") != null ? json.getString("name") : id));
        type.setAlias(stored ? table : null);
        type.setAppId(json.getString("appId"));
        type.setDBRouteKey(json.getString("dbRoute") != null ? json.getString("dbRoute") : "fias");
        type.addProperty(primaryKey("id", Specs.textKey(json), stored ? "fid" : null));
        addFields(type, json, stored ? table : null, 0, true);
        addEntries(type, json, stored ? table : null);
        return type;
    }

    static MainEntityType buildReference(String id, JSONObject json, int depth) {
        MainEntityType type = new MainEntityType(id);
        boolean stored = json != null && Specs.hasTables(json);
        type.setDisplayName(new LocaleString(json != null && json.getString("name") != null ? json.getString("name") : id));
        type.setAlias(stored ? Specs.table(json) : null);
        type.setDBRouteKey(json != null && json.getString("dbRoute") != null ? json.getString("dbRoute") : "fias");
        type.addProperty(primaryKey("id", Specs.textKey(json), stored ? "fid" : null));
        if (json != null && depth < MAX_REFERENCE_DEPTH) {
            addFields(type, json, stored ? Specs.table(json) : null, depth, false);
        }
        return type;
    }

    private static PKFieldProp primaryKey(String name, boolean text, String column) {
        PKFieldProp key = text ? new VarcharProp(true) : new LongProp(true);
        key.setName(name);
        key.setAlias(column);
        key.setDisplayName(new LocaleString(name));
        return key;
    }

    /** table == null: the form has no tables (no aliases). withCollections: also multi-select base data. */
    private static void addFields(EntityType type, JSONObject owner, String table, int depth, boolean withCollections) {
        Map<String, Specs.Field> fields = Specs.fields(owner);
        Set<String> typeFields = new HashSet<>();
        for (Specs.Field field : fields.values()) {
            if (field.isBasedata() && field.attrs.getString("typeField") != null) {
                typeFields.add(field.attrs.getString("typeField"));
            }
        }
        for (Specs.Field field : fields.values()) {
            if (field.isMulBasedata()) {
                if (withCollections) {
                    type.addProperty(mulBasedata(field, table, depth));
                }
            } else if (field.isBasedata()) {
                BasedataProp basedata = field.attrs.getString("typeField") != null ? new ItemClassProp()
                        : field.attrs.getBooleanValue("flex") ? new FlexProp() : new BasedataProp();
                if (basedata instanceof ItemClassProp) {
                    ((ItemClassProp) basedata).setTypePropName(field.attrs.getString("typeField"));
                }
                for (DynamicProperty property : basedata(basedata, field.key, field.entity(), table == null ? null : field.column(), depth)) {
                    property.setDisplayName(new LocaleString(field.caption()));
                    type.addProperty(property);
                }
            } else {
                DynamicProperty property = typeFields.contains(field.key) ? itemClassType(field) : simple(field);
                property.setName(field.key);
                property.setAlias(table == null ? null : field.column());
                property.setDisplayName(new LocaleString(field.caption()));
                type.addProperty(property);
            }
        }
    }

    private static void addEntries(EntityType type, JSONObject owner, String mainTable) {
        for (Map.Entry<String, JSONObject> spec : Specs.entries(owner).entrySet()) {
            String key = spec.getKey();
            JSONObject entryJson = spec.getValue();
            EntryType entryType = new EntryType(key);
            entryType.setDisplayName(new LocaleString(entryJson.getString("name") != null ? entryJson.getString("name") : key));
            entryType.setAlias(mainTable == null ? null : mainTable + "_" + key);
            entryType.setDBRouteKey(type.getDBRouteKey());
            entryType.addProperty(primaryKey("id", false, mainTable == null ? null : "fentryid"));
            FieldProp seq = new FieldProp("seq", Integer.class, 0);
            seq.setAlias(mainTable == null ? null : "fseq");
            seq.setDisplayName(new LocaleString("seq"));
            entryType.addProperty(seq);
            addFields(entryType, entryJson, mainTable, 0, true);
            addEntries(entryType, entryJson, mainTable);
            EntryProp entry = new EntryProp(key, entryType);
            entry.setDisplayName(entryType.getDisplayName());
            type.addProperty(entry);
        }
    }

    /** The base-data property and its id property. */
    private static List<DynamicProperty> basedata(BasedataProp basedata, String key, String entity, String column, int depth) {
        if (entity == null) {
            throw new IllegalArgumentException("base-data field " + key + " names no entity");
        }
        basedata.setName(key);
        basedata.setAlias(column);
        basedata.setBaseEntityId(entity);
        basedata.setComplexType(MetadataRegistry.referenceType(entity, depth + 1));
        PKFieldProp refId = Specs.textKey(MetadataRegistry.json(entity)) ? new VarcharProp() : new LongProp();
        refId.setName(key + "_id");
        refId.setAlias(column);
        basedata.setRefIdProp(refId);
        basedata.setRefIdPropName(refId.getName());
        List<DynamicProperty> properties = new ArrayList<>();
        properties.add(basedata);
        properties.add(refId);
        return properties;
    }

    private static MulBasedataProp mulBasedata(Specs.Field field, String mainTable, int depth) {
        DynamicObjectType itemType = new DynamicObjectType(field.key);
        itemType.setAlias(mainTable == null ? null : mainTable + "_" + field.key);
        itemType.addProperty(primaryKey("pkid", false, mainTable == null ? null : "fpkid"));
        for (DynamicProperty property : basedata(new BasedataProp(), "fbasedataid", field.entity(), mainTable == null ? null : "fbasedataid", depth)) {
            property.setDisplayName(new LocaleString(field.caption()));
            itemType.addProperty(property);
        }
        MulBasedataProp mul = new MulBasedataProp(field.key, itemType);
        mul.setBaseEntityId(field.entity());
        mul.setDisplayName(new LocaleString(field.caption()));
        return mul;
    }

    /** The field that holds an item-class field's entity id: a combo whose items (entity id -> field name) are the entities offered. */
    private static DynamicProperty itemClassType(Specs.Field field) {
        ItemClassTypeProp typeProp = new ItemClassTypeProp();
        typeProp.setComboItems(comboItems(field));
        Object defaultValue = field.attrs.get("default");
        return withDefault(typeProp, defaultValue == null ? null : defaultValue.toString());
    }

    private static List<ValueMapItem> comboItems(Specs.Field field) {
        List<ValueMapItem> comboItems = new ArrayList<>();
        JSONObject items = field.attrs.getJSONObject("items");
        if (items != null) {
            for (Map.Entry<String, Object> item : items.entrySet()) {
                comboItems.add(new ValueMapItem(null, item.getKey(), new LocaleString(String.valueOf(item.getValue()))));
            }
        }
        return comboItems;
    }

    private static DynamicProperty simple(Specs.Field field) {
        Object defaultValue = field.attrs.get("default");
        switch (field.type) {
            case "text":
                return withDefault(new TextProp(), defaultValue == null ? null : defaultValue.toString());
            case "largetext":
                // a large text x keeps its whole text in the companion x_tag: x is the LargeTextProp, x_tag a plain text
                return withDefault(field.key.endsWith("_tag") ? new TextProp() : new LargeTextProp(),
                        defaultValue == null ? null : defaultValue.toString());
            case "mulilang":
                return withDefault(new MuliLangTextProp(), defaultValue == null ? null : defaultValue.toString());
            case "integer":
                return new FieldProp(null, Integer.class, defaultValue == null ? 0 : Integer.valueOf(defaultValue.toString()));
            case "long":
                return withDefault(new LongProp(), defaultValue == null ? 0L : Long.valueOf(defaultValue.toString()));
            case "decimal":
                DecimalProp decimal = new DecimalProp();
                decimal.setPrecision(Specs.precision(field));
                decimal.setScale(Specs.scale(field));
                return withDefault(decimal, defaultValue == null ? BigDecimal.ZERO : new BigDecimal(defaultValue.toString()));
            case "boolean":
                return withDefault(new BooleanProp(), defaultValue == null ? Boolean.FALSE
                        : Boolean.valueOf("1".equals(defaultValue.toString()) || "true".equalsIgnoreCase(defaultValue.toString())));
            case "date":
            case "datetime":
                return new DateTimeProp();
            case "combo":
            case "mulcombo":
                ComboProp combo = new ComboProp();
                combo.setComboItems(comboItems(field));
                return withDefault(combo, defaultValue == null ? null : defaultValue.toString());
            default:
                throw new IllegalArgumentException("unknown field type " + field.type + " of field " + field.key);
        }
    }

    private static DynamicProperty withDefault(DynamicProperty property, Object defaultValue) {
        property.setDefaultValue(defaultValue);
        return property;
    }
}
