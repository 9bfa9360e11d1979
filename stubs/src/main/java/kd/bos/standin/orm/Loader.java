// Stand-in for the Kingdee Cosmic platform: loads whole DynamicObjects (head, entries, sub-entries, multi-select base data) by primary key.
package kd.bos.standin.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.standin.db.Sql;

/** Base-data references are loaded lazily: a row gets the referenced id; the object is read on first get. */
final class Loader {

    private Loader() {
    }

    /** The objects of those keys that exist, in the order of the keys. */
    static List<DynamicObject> load(DynamicObjectType type, List<Object> keys) {
        Orm.table(type);
        Class<?> keyType = type.getPrimaryKey().getPropertyType();
        Map<Object, DynamicObject> byKey = new LinkedHashMap<>();
        List<Object> wanted = new ArrayList<>();
        for (Object key : keys) {
            Object normal = Values.toDb(key, keyType);
            if (normal != null && !wanted.contains(normal)) {
                wanted.add(normal);
            }
        }
        for (Row row : rows(type, type.getPrimaryKey().getAlias(), wanted)) {
            byKey.put(Values.toDb(row.object.getPkValue(), keyType), row.object);
        }
        loadChildren(type, byKey);
        List<DynamicObject> result = new ArrayList<>();
        for (Object key : wanted) {
            DynamicObject object = byKey.get(key);
            if (object != null) {
                result.add(object);
            }
        }
        return result;
    }

    /** One row read: the object and the value of the link column it was selected by. */
    private static final class Row {
        final Object link;
        final DynamicObject object;

        Row(Object link, DynamicObject object) {
            this.link = link;
            this.object = object;
        }
    }

    /** The rows of the type's table whose link column holds one of the values. */
    private static List<Row> rows(DynamicObjectType type, String linkColumn, List<Object> links) {
        List<DynamicProperty> columns = new ArrayList<>();
        StringBuilder select = new StringBuilder("SELECT ").append(linkColumn);
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof DynamicCollectionProperty) && property.getAlias() != null) {
                columns.add((DynamicProperty) property);
                select.append(", ").append(property.getAlias());
            }
        }
        boolean ordered = type.getProperty("seq") != null && "fseq".equalsIgnoreCase(type.getProperty("seq").getAlias());
        List<Row> rows = new ArrayList<>();
        for (List<Object> chunk : Orm.chunks(links)) {
            StringBuilder sql = new StringBuilder(select).append(" FROM ").append(type.getAlias()).append(" WHERE ").append(linkColumn)
                    .append(" IN (").append(Sql.marks(chunk.size())).append(") ORDER BY ").append(linkColumn)
                    .append(ordered ? ", fseq" : "").append(", ").append(type.getPrimaryKey().getAlias());
            for (Object[] values : Sql.rows(sql.toString(), chunk.toArray())) {
                DynamicObject object = new DynamicObject(type);
                for (int i = 0; i < columns.size(); i++) {
                    set(object, columns.get(i), values[i + 1]);
                }
                object.getDataEntityState().setFromDatabase(true);
                object.getDataEntityState().clearChanged();
                rows.add(new Row(values[0], object));
            }
        }
        return rows;
    }

    private static void set(DynamicObject object, DynamicProperty property, Object value) {
        if (property instanceof BasedataProp) {
            BasedataProp basedata = (BasedataProp) property;
            DynamicProperty refId = object.getDynamicObjectType().getProperty(basedata.getName() + "_id");
            if (refId == null) {
                Object id = Values.fromDb(value, QueryBuilder.idType(basedata));
                property.setValueFast(object, Values.isEmptyId(id) ? null : References.resolve(basedata, object, id));
            }
            return;
        }
        Object read = Values.fromDb(value, property.getPropertyType());
        // an empty text (stored as one space) reads as ""
        property.setValueFast(object, property.getPropertyType() == String.class && (read == null || " ".equals(read)) ? "" : read);
    }

    private static void loadChildren(DynamicObjectType type, Map<Object, DynamicObject> owners) {
        if (owners.isEmpty()) {
            return;
        }
        List<Object> ownerKeys = new ArrayList<>(owners.keySet());
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
            if (itemType == null || itemType.getAlias() == null) {
                continue;
            }
            Map<Object, DynamicObject> items = new LinkedHashMap<>();
            Class<?> ownerKeyType = type.getPrimaryKey().getPropertyType();
            for (Row row : rows(itemType, "fid", ownerKeys)) {
                DynamicObject owner = owners.get(Values.fromDb(row.link, ownerKeyType));
                if (owner != null) {
                    ((DynamicObjectCollection) property.getValue(owner)).add(row.object);
                    items.put(Values.toDb(row.object.getPkValue(), Long.class), row.object);
                }
            }
            loadChildren(itemType, items);
        }
    }
}
