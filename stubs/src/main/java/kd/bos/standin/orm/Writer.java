// Stand-in for the Kingdee Cosmic platform: writes and deletes DynamicObjects (head row, entry rows, multi-select rows) in H2.
package kd.bos.standin.orm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDService;
import kd.bos.standin.db.Sql;
import kd.bos.standin.meta.MetadataRegistry;

/**
 * A head row is inserted when its key is new, otherwise updated in the columns its type holds (a type cut down to
 * some properties leaves the other columns alone). Entry rows of an entry the type holds are updated or inserted,
 * and the stored rows no longer in the collection are deleted; multi-select rows are rewritten.
 */
final class Writer {

    private Writer() {
    }

    /** Saves the objects; insert false: objects whose head row doesn't exist are skipped. Returns the keys written. */
    static Object[] save(DynamicObject[] objects, boolean insert) {
        List<Object> keys = new ArrayList<>();
        try (TXHandle tx = TX.required("stand-in orm save")) {
            try {
                Map<DynamicObjectType, List<DynamicObject>> byType = new LinkedHashMap<>();
                for (DynamicObject object : objects) {
                    if (object != null) {
                        byType.computeIfAbsent(object.getDynamicObjectType(), type -> new ArrayList<>()).add(object);
                    }
                }
                for (Map.Entry<DynamicObjectType, List<DynamicObject>> group : byType.entrySet()) {
                    saveHeads(group.getKey(), group.getValue(), insert, keys);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        return keys.toArray();
    }

    private static void saveHeads(DynamicObjectType type, List<DynamicObject> objects, boolean insert, List<Object> keys) {
        String table = Orm.table(type);
        if (MetadataRegistry.exists(type.getName())) {
            MetadataRegistry.ensureTables(type.getName());
        }
        IDataEntityProperty primaryKey = type.getPrimaryKey();
        Class<?> keyType = primaryKey.getPropertyType();
        for (DynamicObject object : objects) {
            if (Values.isEmptyId(object.getPkValue())) {
                if (keyType != Long.class) {
                    throw new KDException(BosErrorCode.sQL, "an object of " + type.getName() + " has no primary key");
                }
                primaryKey.setValueFast(object, IDService.get().genLongId());
            }
        }
        List<Object> all = new ArrayList<>();
        objects.forEach(object -> all.add(Values.toDb(object.getPkValue(), keyType)));
        Set<Object> existing = existing(table, primaryKey.getAlias(), primaryKey.getAlias(), all, keyType);
        List<Column> columns = columns(type);
        List<Object[]> inserts = new ArrayList<>();
        Set<Object> seen = new HashSet<>();
        Map<DynamicObject, Boolean> written = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            Object key = Values.toDb(object.getPkValue(), keyType);
            if (written.containsKey(object)) {
                continue;
            }
            if (existing.contains(key) || !seen.add(key)) {
                Sql.batch(insertSql(table, primaryKey.getAlias(), null, columns), inserts);
                inserts.clear();
                update(table, primaryKey.getAlias(), key, null, null, columns, object);
                written.put(object, false);
            } else if (insert) {
                Object[] values = values(columns, object, 1);
                values[0] = key;
                inserts.add(values);
                written.put(object, true);
            } else {
                continue;
            }
            keys.add(object.getPkValue());
        }
        Sql.batch(insertSql(table, primaryKey.getAlias(), null, columns), inserts);
        for (Map.Entry<DynamicObject, Boolean> object : written.entrySet()) {
            saveChildren(type, object.getKey(), Values.toDb(object.getKey().getPkValue(), keyType), object.getValue());
            object.getKey().getDataEntityState().setFromDatabase(true);
            object.getKey().getDataEntityState().clearChanged();
        }
    }

    /** Updates the changed columns of a stored row (and the link column, when given). */
    private static void update(String table, String keyColumn, Object key, String linkColumn, Object link, List<Column> columns,
            DynamicObject object) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        List<Object> values = new ArrayList<>();
        for (Column column : columns) {
            if (changed(object, column.property)) {
                sql.append(values.isEmpty() ? "" : ", ").append(column.name).append(" = ?");
                values.add(value(object, column.property));
            }
        }
        if (linkColumn != null) {
            sql.append(values.isEmpty() ? "" : ", ").append(linkColumn).append(" = ?");
            values.add(link);
        }
        if (values.isEmpty()) {
            return;
        }
        values.add(key);
        Sql.update(sql.append(" WHERE ").append(keyColumn).append(" = ?").toString(), values.toArray());
    }

    private static boolean changed(DynamicObject object, DynamicProperty property) {
        if (object.getDataEntityState().isChanged(property.getOrdinal())) {
            return true;
        }
        if (property instanceof BasedataProp) {
            DynamicProperty refId = object.getDynamicObjectType().getProperty(property.getName() + "_id");
            return refId != null && object.getDataEntityState().isChanged(refId.getOrdinal());
        }
        return false;
    }

    private static void saveChildren(DynamicObjectType type, DynamicObject owner, Object ownerKey, boolean ownerInserted) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof DynamicCollectionProperty)) {
                continue;
            }
            DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
            if (itemType == null || itemType.getAlias() == null) {
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) property.getValue(owner);
            saveRows(itemType, rows, ownerKey, ownerInserted, !(property instanceof MulBasedataProp));
            rows.getDeleteRows().clear();
        }
    }

    /**
     * The rows of an owner's collection: those stored under the owner are updated, the others inserted (with a new key
     * when theirs is empty or taken); the removed rows (the collection's delete rows) are deleted.
     */
    private static void saveRows(DynamicObjectType type, DynamicObjectCollection rows, Object ownerKey, boolean ownerInserted,
            boolean sequenced) {
        String table = type.getAlias();
        IDataEntityProperty primaryKey = type.getPrimaryKey();
        Set<Object> stored = ownerInserted ? new HashSet<>()
                : existing(table, "fid", primaryKey.getAlias(), List.of(ownerKey), Long.class);
        List<Object> newKeys = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object key = Values.toDb(row.getPkValue(), Long.class);
            if (!Values.isEmptyId(key) && !stored.contains(key)) {
                newKeys.add(key);
            }
        }
        Set<Object> elsewhere = existing(table, primaryKey.getAlias(), primaryKey.getAlias(), newKeys, Long.class);
        List<Object> gone = new ArrayList<>();
        for (DynamicObject row : rows.getDeleteRows()) {
            Object key = Values.toDb(row.getPkValue(), Long.class);
            if (stored.contains(key) && !rows.contains(row)) {
                gone.add(key);
            }
        }
        deleteRows(type, gone, primaryKey.getAlias());
        DynamicProperty seq = sequenced ? type.getProperty("seq") : null;
        boolean seqStored = seq != null && seq.getAlias() != null;
        List<Column> columns = columns(type);
        Set<Object> kept = new HashSet<>();
        int index = 0;
        for (DynamicObject row : rows) {
            index++;
            Object key = Values.toDb(row.getPkValue(), Long.class);
            boolean update = stored.contains(key) && !kept.contains(key);
            if (!update && (Values.isEmptyId(key) || elsewhere.contains(key) || kept.contains(key))) {
                key = IDService.get().genLongId();
                primaryKey.setValueFast(row, key);
            }
            if (seq != null && !Integer.valueOf(index).equals(seq.getValueFast(row))) {
                seq.setValueFast(row, index);
            }
            if (update) {
                update(table, primaryKey.getAlias(), key, sequenced && !seqStored ? "fseq" : null, index, columns, row);
            } else {
                String links = sequenced && !seqStored ? "fid, fseq" : "fid";
                Object[] values = values(columns, row, links.split(",").length + 1);
                values[0] = key;
                values[1] = ownerKey;
                if (sequenced && !seqStored) {
                    values[2] = index;
                }
                Sql.update(insertSql(table, primaryKey.getAlias(), links, columns), values);
            }
            kept.add(key);
            saveChildren(type, row, key, !update);
            row.getDataEntityState().setFromDatabase(true);
            row.getDataEntityState().clearChanged();
        }
    }

    /** Deletes the objects of those keys with their entry and multi-select rows; returns the number of head rows deleted. */
    static int delete(DynamicObjectType type, List<Object> keys) {
        try (TXHandle tx = TX.required("stand-in orm delete")) {
            try {
                List<Object> normal = new ArrayList<>();
                for (Object key : keys) {
                    normal.add(Values.toDb(key, type.getPrimaryKey().getPropertyType()));
                }
                return deleteRows(type, normal, type.getPrimaryKey().getAlias());
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static int deleteRows(DynamicObjectType type, List<Object> keys, String keyColumn) {
        if (keys.isEmpty()) {
            return 0;
        }
        deleteChildren(type, keys);
        int count = 0;
        for (List<Object> chunk : Orm.chunks(keys)) {
            count += Sql.update("DELETE FROM " + Orm.table(type) + " WHERE " + keyColumn + " IN (" + Sql.marks(chunk.size()) + ")", chunk.toArray());
        }
        return count;
    }

    private static void deleteChildren(DynamicObjectType type, List<Object> keys) {
        if (keys.isEmpty()) {
            return;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                if (itemType != null && itemType.getAlias() != null) {
                    List<Object> children = new ArrayList<>(existing(itemType.getAlias(), "fid", itemType.getPrimaryKey().getAlias(), keys,
                            Long.class));
                    deleteRows(itemType, children, itemType.getPrimaryKey().getAlias());
                }
            }
        }
    }

    /** The values of keyColumn in the rows whose linkColumn holds one of the values. */
    private static Set<Object> existing(String table, String linkColumn, String keyColumn, List<Object> links, Class<?> keyType) {
        Set<Object> keys = new HashSet<>();
        for (List<Object> chunk : Orm.chunks(links)) {
            for (Object[] row : Sql.rows("SELECT " + keyColumn + " FROM " + table + " WHERE " + linkColumn + " IN (" + Sql.marks(chunk.size()) + ")",
                    chunk.toArray())) {
                keys.add(Values.fromDb(row[0], keyType));
            }
        }
        return keys;
    }

    /** A stored column of a type and the property whose value it holds. */
    private static final class Column {
        final String name;
        final DynamicProperty property;

        Column(String name, DynamicProperty property) {
            this.name = name;
            this.property = property;
        }
    }

    /** The stored columns of a type but its key, once each (a base-data field and its id property share theirs). */
    private static List<Column> columns(DynamicObjectType type) {
        Map<String, Column> columns = new LinkedHashMap<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty || property.getAlias() == null || property == type.getPrimaryKey()) {
                continue;
            }
            columns.putIfAbsent(property.getAlias().toLowerCase(), new Column(property.getAlias(), (DynamicProperty) property));
        }
        return new ArrayList<>(columns.values());
    }

    /** The column values of an object after room for the given number of leading values. */
    private static Object[] values(List<Column> columns, DynamicObject object, int before) {
        Object[] values = new Object[before + columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            values[before + i] = value(object, columns.get(i).property);
        }
        return values;
    }

    private static Object value(DynamicObject object, DynamicProperty property) {
        if (property instanceof BasedataProp) {
            DynamicProperty refId = object.getDynamicObjectType().getProperty(property.getName() + "_id");
            if (refId != null) {
                return Values.toDb(refId.getValueFast(object), refId.getPropertyType());
            }
            Object referenced = object.getRawValue(property.getOrdinal());
            return referenced instanceof DynamicObject ? ((DynamicObject) referenced).getPkValue() : Sql.toJdbc(referenced);
        }
        Object value = property.getValueFast(object);
        if (property.getPropertyType() == String.class && (value == null || "".equals(value))) {
            // the platform keeps an empty text as one space (filters such as "tablenumber != ' '" rely on it)
            return " ";
        }
        return Values.toDb(value, property.getPropertyType());
    }

    private static String insertSql(String table, String keyColumn, String links, List<Column> columns) {
        StringBuilder names = new StringBuilder(keyColumn);
        int count = 1;
        if (links != null) {
            names.append(", ").append(links);
            count += links.split(",").length;
        }
        for (Column column : columns) {
            names.append(", ").append(column.name);
            count++;
        }
        return "INSERT INTO " + table + " (" + names + ") VALUES (" + Sql.marks(count) + ")";
    }
}
