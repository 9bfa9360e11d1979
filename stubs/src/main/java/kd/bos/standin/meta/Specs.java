// Stand-in for the Kingdee Cosmic platform: reads the parts of a form description (tables, columns, field types).
package kd.bos.standin.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/** The naming rules of the stand-in's tables: {@code t_<id>}, {@code <table>_<entry or mulbasedata key>}, {@code f<key>}, {@code f<key>id}. */
final class Specs {

    private Specs() {
    }

    /** One field of a description. */
    static final class Field {
        final String key;
        final String type;
        final JSONObject attrs;

        Field(String key, Object spec) {
            this.key = key;
            if (spec instanceof JSONObject) {
                this.attrs = (JSONObject) spec;
                this.type = attrs.getString("type");
            } else if (spec instanceof Map) {
                this.attrs = new JSONObject(castMap(spec));
                this.type = attrs.getString("type");
            } else {
                this.attrs = new JSONObject();
                this.type = String.valueOf(spec);
            }
            if (type == null) {
                throw new IllegalArgumentException("field " + key + " has no type");
            }
        }

        String entity() {
            return attrs.getString("entity");
        }

        boolean isBasedata() {
            return "basedata".equals(type);
        }

        boolean isMulBasedata() {
            return "mulbasedata".equals(type);
        }

        String column() {
            String column = attrs.getString("column");
            if (column != null && !column.isEmpty()) {
                return column;
            }
            return "f" + key + (isBasedata() ? "id" : "");
        }

        String caption() {
            String caption = attrs.getString("name");
            // the platform's number and name fields are captioned 编码 and 名称 unless a form says otherwise
            return caption != null ? caption : "number".equals(key) ? "编码" : "name".equals(key) ? "名称" : key;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object map) {
        return (Map<String, Object>) map;
    }

    /** Only base data and bills are stored. */
    static boolean hasTables(JSONObject json) {
        String type = json.getString("type");
        return "base".equals(type) || "bill".equals(type);
    }

    static String table(JSONObject json) {
        String table = json.getString("table");
        return table != null && !table.isEmpty() ? table : "t_" + json.getString("id");
    }

    /** True when the entity's primary key is a text (its "pkType" is "text"), otherwise a long. */
    static boolean textKey(JSONObject json) {
        return json != null && ("text".equals(json.getString("pkType")) || "string".equals(json.getString("pkType")));
    }

    static Map<String, Field> fields(JSONObject owner) {
        Map<String, Field> fields = new LinkedHashMap<>();
        JSONObject specs = owner == null ? null : owner.getJSONObject("fields");
        if (specs != null) {
            for (Map.Entry<String, Object> spec : specs.entrySet()) {
                fields.put(spec.getKey(), new Field(spec.getKey(), spec.getValue()));
            }
        }
        return fields;
    }

    static Map<String, JSONObject> entries(JSONObject owner) {
        Map<String, JSONObject> entries = new LinkedHashMap<>();
        JSONObject specs = owner == null ? null : owner.getJSONObject("entries");
        if (specs != null) {
            for (String key : specs.keySet()) {
                JSONObject entry = specs.getJSONObject(key);
                entries.put(key, entry == null ? new JSONObject() : entry);
            }
        }
        return entries;
    }

    /** The SQL type of a field's column. */
    static String sqlType(Field field) {
        switch (field.type) {
            case "text":
            case "largetext":
            case "mulilang":
            case "combo":
            case "mulcombo":
                // the platform's text columns hold a blank, not null, when a row is inserted without them
                return "VARCHAR DEFAULT ' '";
            case "integer":
                return "INT DEFAULT 0";
            case "long":
                return "BIGINT DEFAULT 0";
            case "decimal":
                return "DECIMAL(" + precision(field) + "," + scale(field) + ") DEFAULT 0";
            case "boolean":
                return "BOOLEAN DEFAULT FALSE";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            case "basedata":
                return textKey(MetadataRegistry.json(field.entity())) ? "VARCHAR" : "BIGINT DEFAULT 0";
            default:
                throw new IllegalArgumentException("unknown field type " + field.type + " of field " + field.key);
        }
    }

    private static int intOr(JSONObject attrs, String key, int otherwise) {
        Integer value = attrs.getInteger(key);
        return value == null ? otherwise : value;
    }

    static int precision(Field field) {
        return intOr(field.attrs, "precision", 23);
    }

    static int scale(Field field) {
        return intOr(field.attrs, "scale", 10);
    }
}
