/*
 * Builds SQL text for one table from chained calls. Column entries go into kvMap, conditions into
 * whereMap and join conditions into leftJoinOnMap. The to*SQL methods then render insert, update,
 * select, left-join select or delete text. The maps keep insertion order, so call order fixes the
 * order of columns and placeholders. Parameter values and data types are kept in separate lists.
 * getRowMeta pairs the placeholder column names with the types by position, so types must be added
 * in the same order as the placeholders.
 */
package kd.macc.faf.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FAFSQLBuilder {
    private final String tableNumber;
    /**
     * Column to value text: "?" for a bound parameter, or any other text copied into the SQL as
     * written; insert and set both fill this map.
     */
    private final LinkedHashMap<String, String> kvMap;
    /**
     * Column to operator-and-operand text; rendered conditions are joined with " and ".
     */
    private final LinkedHashMap<String, String> whereMap;

    private final List<DataType> dataTypes;
    private final List<Object> params;
    /**
     * Table to its ON fragments, kept in the order tables were first joined.
     */
    private LinkedHashMap<String, List<String>> leftJoinOnMap;

    public FAFSQLBuilder(String tableNumber) {
        this.tableNumber = tableNumber;
        this.kvMap = new LinkedHashMap<>(10);
        this.whereMap = new LinkedHashMap<>(10);
        this.dataTypes = new ArrayList<>(10);
        this.params = new ArrayList<>(10);
        this.leftJoinOnMap = new LinkedHashMap<>(10);
    }

    public Object[] getParams() {
        // Returns the values in the order they were added; they must follow placeholder order in
        // the rendered SQL.
        return this.params.toArray();
    }

    public FAFSQLBuilder params(Object... objects) {
        this.params.addAll(Arrays.asList(objects));
        return this;
    }

    public FAFSQLBuilder addParams(Collection<?> objects) {
        this.params.addAll(objects);
        return this;
    }

    public FAFSQLBuilder insert(String... ks) {
        // Adds placeholders without data types; use type to add matching types when getRowMeta is
        // needed.
        for (String k : ks) {
            kvMap.put(k, "?");
        }
        return this;
    }

    public FAFSQLBuilder insert(String k, DataType dataType) {
        kvMap.put(k, "?");
        dataTypes.add(dataType);
        return this;
    }

    public FAFSQLBuilder insert(String k, String v) {
        // v is inlined as SQL text and, unless it contains "?", is left out of getRowMeta.
        kvMap.put(k, v);
        return this;
    }

    /**
     * Shares kvMap with insert, so the same entries render as the update set list.
     */
    public FAFSQLBuilder set(String... ks) {
        for (String k : ks) {
            kvMap.put(k, "?");
        }
        return this;
    }

    public FAFSQLBuilder set(String k, DataType dataType) {
        kvMap.put(k, "?");
        dataTypes.add(dataType);
        return this;
    }

    public FAFSQLBuilder set(String k, String v) {
        kvMap.put(k, v);
        return this;
    }

    public FAFSQLBuilder where() {
        return this;
    }

    public FAFSQLBuilder where(String k) {
        // Adds a placeholder condition without a type.
        whereMap.put(k, " = ? ");
        return this;
    }

    public FAFSQLBuilder whereNotEq(String k) {
        whereMap.put(k, " != ? ");
        return this;
    }

    public FAFSQLBuilder where(String k, DataType dataType) {
        whereMap.put(k, " = ? ");
        dataTypes.add(dataType);
        return this;
    }

    public FAFSQLBuilder where(String k, String v) {
        // Inlines v as written, the same as eq(k, v).
        whereMap.put(k, " = " + v);
        return this;
    }

    public FAFSQLBuilder eq(String k, String v) {
        whereMap.put(k, " = " + v);
        return this;
    }

    public FAFSQLBuilder eq(String k, DataType dateType) {
        whereMap.put(k, " = ? ");
        dataTypes.add(dateType);
        return this;
    }

    public FAFSQLBuilder wherein(String k, int inSize) {
        // Example: inSize 3 gives " in (?,?,?) "; no types are added, so values and types must be
        // supplied separately.
        String[] strs = new String[inSize];
        Arrays.fill(strs, "?");
        whereMap.put(k, " in (" + String.join(",", strs) + ") ");
        return this;
    }

    public FAFSQLBuilder in(String k, int inSize) {
        String[] strs = new String[inSize];
        Arrays.fill(strs, "?");
        whereMap.put(k, " in (" + String.join(",", strs) + ") ");
        return this;
    }

    public FAFSQLBuilder betweenAnd(String k, DataType dateType) {
        whereMap.put(k, " >= ? ");
        // The second condition uses the key with a trailing space because a repeated key would
        // replace the ">= ?" entry. Example: "bizdate" renders "bizdate >= ?  and bizdate  < ? "
        // and adds the type twice.
        whereMap.put(k + " ", " < ? ");
        dataTypes.add(dateType);
        dataTypes.add(dateType);
        return this;
    }

    public FAFSQLBuilder largeEquals(String k, DataType dateType) {
        whereMap.put(k, " >= ?");
        dataTypes.add(dateType);
        return this;
    }

    public FAFSQLBuilder lessThan(String k, DataType dateType) {
        whereMap.put(k, " < ? ");
        dataTypes.add(dateType);
        return this;
    }

    public FAFSQLBuilder type(DataType dataType) {
        dataTypes.add(dataType);
        return this;
    }

    public FAFSQLBuilder wherein(String k, Object... vs) {
        // Values are turned into text and inlined, e.g. in(k, 1, 2) gives " in (1,2) "; no
        // placeholders, params or types are added.
        String collect = Arrays.stream(vs).map(o -> o + "").collect(Collectors.joining(","));
        whereMap.put(k, " in (" + collect + ") ");
        return this;
    }

    public FAFSQLBuilder in(String k, Object... vs) {
        String collect = Arrays.stream(vs).map(o -> o + "").collect(Collectors.joining(","));
        whereMap.put(k, " in (" + collect + ") ");
        return this;
    }

    public FAFSQLBuilder leftJoin(String tableNumber, String leftField, String rightField, String correlate) {
        // Repeated calls for one table append fragments joined by a single space, each starting
        // with correlate. Example: ("t_b","a.id","b.id","") then ("t_b","a.x","b.x"," and ")
        // render "on a.id = b.id  and a.x = b.x".
        List<String> onParamList = leftJoinOnMap.get(tableNumber);
        if (onParamList == null) {
            onParamList = new ArrayList<>(10);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(correlate).append(leftField)
                .append(" = ")
                .append(rightField);
        onParamList.add(sb.toString());
        leftJoinOnMap.put(tableNumber, onParamList);
        return this;
    }

    public String toInsertSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append("insert into ");
        builder.append(tableNumber);
        builder.append('(');
        // Example: insert("a","b").insert("c","0") gives "insert into t(a,b,c) values(?,?,0)".
        String collect = String.join(",", kvMap.keySet());
        builder.append(collect);
        builder.append(')');
        builder.append(" values(");
        String endStr = String.join(",", kvMap.values());
        builder.append(endStr);
        builder.append(')');
        return builder.toString();
    }

    public String toUpdateSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append("update ");
        builder.append(tableNumber);
        builder.append(" set ");
        // Placeholders in the set list come before those in the where clause, the same order
        // getRowMeta uses.
        String setSQL = kvMap.entrySet().stream()
                .map(entry -> entry.getKey() + " = " + entry.getValue())
                .collect(Collectors.joining(","));
        builder.append(setSQL);
        builder.append(" where ");
        String whereSQL = whereMap.entrySet().stream()
                .map(entry -> entry.getKey() + entry.getValue())
                .collect(Collectors.joining(" and "));
        builder.append(whereSQL);
        return builder.toString();
    }

    public String toSelectSQL(String selectFields) {
        StringBuilder builder = new StringBuilder();
        builder.append("select ");
        builder.append(selectFields);
        builder.append(" from ");
        builder.append(tableNumber);
        builder.append(" where ");
        String whereSQL = whereMap.entrySet().stream()
                .map(entry -> entry.getKey() + entry.getValue())
                .collect(Collectors.joining(" and "));
        builder.append(whereSQL);
        return builder.toString();
    }

    public String toLeftJoinSelectSQL(String prefix, String entityNumber, String... selectFields) {
        StringBuilder builder = new StringBuilder();
        builder.append("select ");
        // Each selectField must be a property of this entity; its alias supplies the column name.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        int i = 0;
        for (String selectField : selectFields) {
            if (i == 0) {
                // DISTINCT is written once, before the first field.
                builder.append(" distinct ");
            }
            // Each field renders as prefix.alias as field, so result columns keep the property
            // names.
            builder.append(prefix).append(".").append(entityType.getProperty(selectField).getAlias())
                    .append(" as ").append(selectField);
            // i is compared before it is incremented, so a comma follows every field except the
            // last.
            if (i++ < selectFields.length - 1) {
                builder.append(",");
            }
        }
        builder.append(" from ");
        builder.append(tableNumber);
        // Each joined table adds one LEFT JOIN clause in the order it was first joined.
        for (Map.Entry<String, List<String>> leftJoin : leftJoinOnMap.entrySet()) {
            builder.append(" left join ")
                    .append(leftJoin.getKey())
                    .append(" on ")
                    .append(String.join(" ", leftJoin.getValue()));
        }
        builder.append(" where ");
        String whereSQL = whereMap.entrySet().stream()
                .map(entry -> entry.getKey() + entry.getValue())
                .collect(Collectors.joining(" and "));
        builder.append(whereSQL);
        return builder.toString();
    }

    public String toDeleteSQL() {
        StringBuilder builder = new StringBuilder();
        builder.append("delete from ");
        builder.append(tableNumber);
        builder.append(" where ");
        String whereSQL = whereMap.entrySet().stream()
                .map(entry -> entry.getKey() + entry.getValue())
                .collect(Collectors.joining(" and "));
        builder.append(whereSQL);
        return builder.toString();
    }

    public RowMeta getRowMeta() {
        ArrayList<String> arrayList = new ArrayList<>(kvMap.size() + whereMap.size());
        for (Map.Entry<String, String> entry : kvMap.entrySet()) {
            // Only entries with "?" are bound, so inlined values are skipped; set or insert
            // columns come first, then conditions, matching the rendered placeholder order.
            if (entry.getValue().contains("?")) {
                arrayList.add(entry.getKey());
            }
        }
        for (Map.Entry<String, String> entry : whereMap.entrySet()) {
            if (entry.getValue().contains("?")) {
                arrayList.add(entry.getKey());
            }
        }
        // Names and types are paired by position, so the type list must line up with the names
        // collected here.
        return new RowMeta(arrayList.toArray(new String[0]), dataTypes.toArray(new DataType[0]));
    }
}
