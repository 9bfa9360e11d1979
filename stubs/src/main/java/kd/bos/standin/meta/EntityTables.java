// Stand-in for the Kingdee Cosmic platform: creates an entity's H2 tables (head, entries, sub-entries, multi-select base data) and adds new columns.
package kd.bos.standin.meta;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.db.Sql;

final class EntityTables {

    private EntityTables() {
    }

    static void ensure(JSONObject json) {
        if (!Specs.hasTables(json)) {
            return;
        }
        String table = Specs.table(json);
        String idType = Specs.textKey(json) ? "VARCHAR" : "BIGINT";
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        Map<String, String> head = new LinkedHashMap<>();
        head.put("fid", idType + " NOT NULL PRIMARY KEY");
        tables.put(table, head);
        addFields(tables, head, json, table, idType);
        addEntries(tables, json, table, idType);
        boolean created = false;
        for (Map.Entry<String, Map<String, String>> entry : tables.entrySet()) {
            boolean made = ensureTable(entry.getKey(), entry.getValue());
            created = created || (made && entry.getKey().equals(table));
        }
        if (created) {
            insertRows(json, table);
        }
    }

    /** The rows a description ships ("rows": head fields by key, a base-data field by the referenced id), stored when its table is made. */
    private static void insertRows(JSONObject json, String table) {
        JSONArray rows = json.getJSONArray("rows");
        if (rows == null) {
            return;
        }
        Map<String, Specs.Field> fields = Specs.fields(json);
        for (Object item : rows) {
            JSONObject row = (JSONObject) item;
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> value : row.entrySet()) {
                Specs.Field field = fields.get(value.getKey());
                if (!"id".equals(value.getKey()) && (field == null || field.isMulBasedata())) {
                    throw new IllegalArgumentException("row of " + json.getString("id") + ": no head field " + value.getKey());
                }
                columns.add(field == null ? "fid" : field.column());
                values.add(value.getValue());
            }
            Sql.executeAutonomous("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                    + Sql.marks(columns.size()) + ")", values.toArray());
        }
    }

    private static void addFields(Map<String, Map<String, String>> tables, Map<String, String> columns, JSONObject owner,
            String mainTable, String ownerIdType) {
        for (Specs.Field field : Specs.fields(owner).values()) {
            if (field.isMulBasedata()) {
                Map<String, String> mul = new LinkedHashMap<>();
                mul.put("fpkid", "BIGINT NOT NULL PRIMARY KEY");
                mul.put("fid", ownerIdType);
                mul.put("fbasedataid", Specs.textKey(MetadataRegistry.json(field.entity())) ? "VARCHAR" : "BIGINT DEFAULT 0");
                tables.put(mainTable + "_" + field.key, mul);
            } else {
                columns.put(field.column(), Specs.sqlType(field));
            }
        }
    }

    private static void addEntries(Map<String, Map<String, String>> tables, JSONObject owner, String mainTable, String parentIdType) {
        for (Map.Entry<String, JSONObject> entry : Specs.entries(owner).entrySet()) {
            Map<String, String> columns = new LinkedHashMap<>();
            columns.put("fentryid", "BIGINT NOT NULL PRIMARY KEY");
            columns.put("fid", parentIdType);
            columns.put("fseq", "INT DEFAULT 0");
            tables.put(mainTable + "_" + entry.getKey(), columns);
            addFields(tables, columns, entry.getValue(), mainTable, "BIGINT");
            addEntries(tables, entry.getValue(), mainTable, "BIGINT");
        }
    }

    /** True when the table was made now. */
    private static boolean ensureTable(String table, Map<String, String> columns) {
        Set<String> existing = columns(table);
        if (existing.isEmpty()) {
            List<String> definitions = new ArrayList<>();
            columns.forEach((column, type) -> definitions.add(column + " " + type));
            Sql.executeAutonomous("CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", definitions) + ")", null);
            Sql.executeAutonomous("CREATE INDEX IF NOT EXISTS " + table + "_ix_fid ON " + table + " (fid)", null);
            return true;
        }
        for (Map.Entry<String, String> column : columns.entrySet()) {
            if (!existing.contains(column.getKey().toUpperCase())) {
                Sql.executeAutonomous("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column.getKey() + " "
                        + column.getValue().replace(" NOT NULL PRIMARY KEY", ""), null);
            }
        }
        return false;
    }

    private static Set<String> columns(String table) {
        return Sql.query("select column_name from information_schema.columns where upper(table_name) = upper(?) and table_schema = schema()",
                new Object[] {table}, rs -> {
                    Set<String> names = new HashSet<>();
                    while (rs.next()) {
                        names.add(rs.getString(1).toUpperCase());
                    }
                    return names;
                });
    }
}
