// Stand-in for the Kingdee Cosmic platform: the ORM over H2 that the query, load, save and delete service helpers use.
package kd.bos.standin.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.algo.DataSets;
import kd.bos.standin.db.Sql;
import kd.bos.standin.meta.MetadataRegistry;

/**
 * Queries give flat rows: one column a selected field ("path", "path as name" or "path name"; a path without a name
 * keeps the path as its name); a base-data field gives its id. Loads give whole objects of the entity's type, or of
 * its type cut down to the selected properties.
 */
public final class Orm {

    private static final Pattern AS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");
    private static final Pattern SPACE = Pattern.compile("^(\\S+)\\s+(\\S+)$");
    private static final Map<MainEntityType, Map<String, MainEntityType>> SUB_TYPES = Collections.synchronizedMap(new WeakHashMap<>());

    private Orm() {
    }

    /** A selected field: its path and its name in the result. */
    private static final class Selected {
        final String path;
        final String name;

        Selected(String path, String name) {
            this.path = path;
            this.name = name;
        }
    }

    private static List<Selected> parseSelect(String fields) {
        List<Selected> selected = new ArrayList<>();
        if (fields == null) {
            return selected;
        }
        for (String item : fields.split(",")) {
            String text = item.trim();
            if (text.isEmpty()) {
                continue;
            }
            Matcher as = AS.matcher(text);
            Matcher space = SPACE.matcher(text);
            if (as.matches()) {
                selected.add(new Selected(as.group(1).trim(), as.group(2)));
            } else if (space.matches()) {
                selected.add(new Selected(space.group(1), space.group(2)));
            } else {
                selected.add(new Selected(text, text));
            }
        }
        return selected;
    }

    public static MainEntityType entity(String name) {
        return MetadataRegistry.entityType(name);
    }

    /** A query's SQL, its parameters and its result's names and types. */
    private static final class Query {
        final String sql;
        final Object[] params;
        final List<String> names = new ArrayList<>();
        final List<Class<?>> types = new ArrayList<>();

        Query(String entity, String fields, QFilter[] filters, String orderBys, int offset, int limit) {
            QueryBuilder builder = new QueryBuilder(entity(entity));
            StringBuilder select = new StringBuilder();
            for (Selected selected : parseSelect(fields)) {
                QueryBuilder.Column column = builder.resolve(selected.path);
                select.append(select.length() == 0 ? "" : ", ").append(column.sql).append(" AS ").append(QueryBuilder.quote(selected.name));
                names.add(selected.name);
                types.add(column.type);
            }
            if (names.isEmpty()) {
                throw new IllegalArgumentException("no fields selected from " + entity);
            }
            String where = builder.where(filters);
            String order = builder.orderBy(orderBys, new TreeSet<>(names));
            this.sql = "SELECT " + select + builder.from() + where + order + (limit > 0 ? " LIMIT " + limit : "")
                    + (offset > 0 ? " OFFSET " + offset : "");
            this.params = jdbc(builder.params);
        }
    }

    private static Object[] jdbc(List<Object> params) {
        Object[] values = new Object[params.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = Sql.toJdbc(params.get(i));
        }
        return values;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBys, int top) {
        Query query = new Query(entity, fields, filters, orderBys, 0, top);
        DynamicObjectType type = new DynamicObjectType(entity);
        for (int i = 0; i < query.names.size(); i++) {
            DynamicSimpleProperty property = new DynamicSimpleProperty(query.names.get(i), query.types.get(i), null);
            property.setPrimaryKey("id".equals(query.names.get(i)));
            type.addProperty(property);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Object[] row : Sql.rows(query.sql, query.params)) {
            DynamicObject object = new DynamicObject(type);
            for (int i = 0; i < row.length; i++) {
                Object value = Values.fromDb(row[i], query.types.get(i));
                // the blank that stands for an empty text reads as empty, as the loader reads it
                type.getProperty(query.names.get(i)).setValueFast(object, " ".equals(value) ? "" : value);
            }
            object.getDataEntityState().setFromDatabase(true);
            object.getDataEntityState().clearChanged();
            result.add(object);
        }
        return result;
    }

    /** distinct: each row once (rows repeated by entry joins are dropped). */
    public static DataSet queryDataSet(String entity, String fields, QFilter[] filters, String orderBys, int offset, int limit,
            boolean distinct) {
        if (!distinct) {
            Query query = new Query(entity, fields, filters, orderBys, offset, limit);
            return DataSets.fromSql(query.sql, query.params);
        }
        Query query = new Query(entity, fields, filters, orderBys, 0, 0);
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] row : Sql.rows(query.sql, query.params)) {
            seen.add(Arrays.asList(row));
        }
        List<Object[]> rows = new ArrayList<>();
        int index = 0;
        for (List<Object> row : seen) {
            if (index++ >= offset && (limit <= 0 || rows.size() < limit)) {
                rows.add(row.toArray());
            }
        }
        return DataSets.fromRows(rowMeta(entity, fields), rows);
    }

    public static RowMeta rowMeta(String entity, String fields) {
        QueryBuilder builder = new QueryBuilder(entity(entity));
        List<Field> result = new ArrayList<>();
        for (Selected selected : parseSelect(fields)) {
            result.add(new Field(selected.name, dataType(builder.resolve(selected.path).type)));
        }
        return new RowMeta(result.toArray(new Field[0]));
    }

    private static DataType dataType(Class<?> type) {
        if (type == Long.class || type == long.class) {
            return DataType.LongType;
        }
        if (type == Integer.class || type == int.class) {
            return DataType.IntegerType;
        }
        if (type == BigDecimal.class) {
            return DataType.BigDecimalType;
        }
        if (type == Boolean.class || type == boolean.class) {
            return DataType.BooleanType;
        }
        if (type != null && Date.class.isAssignableFrom(type)) {
            return DataType.TimestampType;
        }
        return DataType.StringType;
    }

    public static int count(String entity, QFilter[] filters) {
        QueryBuilder builder = new QueryBuilder(entity(entity));
        String where = builder.where(filters);
        String count = builder.isOneToMany() ? "COUNT(DISTINCT " + builder.primaryKey() + ")" : "COUNT(*)";
        Object[] row = Sql.rows("SELECT " + count + builder.from() + where, jdbc(builder.params)).get(0);
        return ((Number) row[0]).intValue();
    }

    public static boolean exists(String entity, QFilter[] filters) {
        QueryBuilder builder = new QueryBuilder(entity(entity));
        String where = builder.where(filters);
        return !Sql.rows("SELECT 1" + builder.from() + where + " LIMIT 1", jdbc(builder.params)).isEmpty();
    }

    /** The keys of the matching objects, each once, in order; top <= 0: all. */
    public static List<Object> primaryKeys(String entity, QFilter[] filters, String orderBys, int top) {
        MainEntityType type = entity(entity);
        QueryBuilder builder = new QueryBuilder(type);
        String where = builder.where(filters);
        String order = builder.orderBy(orderBys, null);
        String sql = "SELECT " + builder.primaryKey() + builder.from() + where + order
                + (top > 0 && !builder.isOneToMany() ? " LIMIT " + top : "");
        Set<Object> keys = new LinkedHashSet<>();
        Class<?> keyType = type.getPrimaryKey().getPropertyType();
        for (Object[] row : Sql.rows(sql, jdbc(builder.params))) {
            keys.add(Values.fromDb(row[0], keyType));
            if (top > 0 && keys.size() >= top) {
                break;
            }
        }
        return new ArrayList<>(keys);
    }

    public static DynamicObject newObject(String entity) {
        return new DynamicObject(entity(entity));
    }

    /**
     * The entity's type holding only the named properties (and the key; a base data's number and name); null, blank
     * or "*": the whole type. A kept base-data field keeps its id property.
     */
    public static MainEntityType subType(String entity, String selectProperties) {
        MainEntityType full = entity(entity);
        if (selectProperties == null || selectProperties.trim().isEmpty() || "*".equals(selectProperties.trim())) {
            return full;
        }
        Set<String> names = new TreeSet<>();
        for (Selected selected : parseSelect(selectProperties)) {
            names.add(selected.path);
            DynamicObjectType type = full;
            String prefix = "";
            for (String segment : selected.path.split("\\.")) {
                DynamicProperty property = type == null ? null : type.getProperty(segment);
                prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
                if (property instanceof BasedataProp) {
                    names.add(prefix + "_id");
                    if (property instanceof ItemClassProp && ((ItemClassProp) property).getTypePropName() != null) {
                        // an item-class field comes with the field naming its entity
                        names.add(prefix.substring(0, prefix.length() - segment.length()) + ((ItemClassProp) property).getTypePropName());
                    }
                    break;
                }
                type = property instanceof DynamicCollectionProperty && !(property instanceof MulBasedataProp)
                        ? ((DynamicCollectionProperty) property).getItemType() : null;
            }
        }
        // base data always brings its number and name along
        JSONObject description = MetadataRegistry.json(entity);
        if (description != null && "base".equals(description.getString("type"))) {
            for (String always : new String[] {"number", "name"}) {
                if (full.getProperty(always) != null) {
                    names.add(always);
                }
            }
        }
        Map<String, MainEntityType> cache = SUB_TYPES.computeIfAbsent(full, key -> new ConcurrentHashMap<>());
        return cache.computeIfAbsent(String.join(",", names), key -> full.getSubEntityType(names));
    }

    public static DynamicObject[] load(DynamicObjectType type, Object[] keys) {
        if (keys == null || keys.length == 0) {
            return new DynamicObject[0];
        }
        return Loader.load(type, Arrays.asList(keys)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBys, int top) {
        List<Object> keys = primaryKeys(entity, filters, orderBys, top);
        return load(subType(entity, selectProperties), keys.toArray());
    }

    /** Inserts or updates; returns the keys. */
    public static Object[] save(DynamicObject[] objects) {
        return objects == null ? new Object[0] : Writer.save(objects, true);
    }

    /** Updates the stored ones; returns their keys. */
    public static Object[] update(DynamicObject[] objects) {
        return objects == null ? new Object[0] : Writer.save(objects, false);
    }

    public static int delete(DynamicObjectType type, Object[] keys) {
        return keys == null ? 0 : Writer.delete(type, Arrays.asList(keys));
    }

    public static int delete(String entity, QFilter[] filters) {
        return Writer.delete(entity(entity), primaryKeys(entity, filters, null, -1));
    }

    /** The table of a type; a type without one can't be read or written. */
    static String table(DynamicObjectType type) {
        if (type.getAlias() == null) {
            throw new KDException(BosErrorCode.sQL, "entity " + type.getName() + " has no table");
        }
        return type.getAlias();
    }

    /** The values in runs of at most 500, one IN list each. */
    static List<List<Object>> chunks(List<Object> values) {
        List<List<Object>> chunks = new ArrayList<>();
        for (int from = 0; from < values.size(); from += 500) {
            chunks.add(values.subList(from, Math.min(values.size(), from + 500)));
        }
        return chunks;
    }

    /** The places (entity, table, field) whose rows refer to that object of the entity; rows of the object itself don't count. */
    public static List<BaseDataRefenceKey> references(String entity, Object key) {
        List<BaseDataRefenceKey> references = new ArrayList<>();
        for (String id : MetadataRegistry.ids()) {
            MainEntityType type = MetadataRegistry.entityType(id);
            if (type.getAlias() != null) {
                collectReferences(type, id, entity, key, references);
            }
        }
        return references;
    }

    private static void collectReferences(DynamicObjectType type, String id, String entity, Object key, List<BaseDataRefenceKey> references) {
        for (IDataEntityProperty property : type.getProperties()) {
            String table = null;
            String column = null;
            BasedataProp basedata = null;
            if (property instanceof MulBasedataProp && entity.equals(((MulBasedataProp) property).getBaseEntityId())) {
                DynamicObjectType itemType = ((MulBasedataProp) property).getItemType();
                basedata = (BasedataProp) itemType.getProperty("fbasedataid");
                table = itemType.getAlias();
                column = basedata.getAlias();
            } else if (property instanceof DynamicCollectionProperty) {
                collectReferences(((DynamicCollectionProperty) property).getItemType(), id, entity, key, references);
            } else if (property instanceof BasedataProp && entity.equals(((BasedataProp) property).getBaseEntityId())) {
                basedata = (BasedataProp) property;
                table = type.getAlias();
                column = property.getAlias();
            }
            if (table == null || column == null) {
                continue;
            }
            Object value = Values.toDb(key, QueryBuilder.idType(basedata));
            boolean self = id.equals(entity);
            String sql = "SELECT 1 FROM " + table + " WHERE " + column + " = ?" + (self ? " AND fid <> ?" : "") + " LIMIT 1";
            if (!Sql.rows(sql, self ? new Object[] {value, value} : new Object[] {value}).isEmpty()) {
                references.add(new BaseDataRefenceKey(id, table, property.getName()));
            }
        }
    }
}
