// Stand-in for the Kingdee Cosmic platform: turns field paths, QFilters and order-by strings of an entity into H2 SQL.
package kd.bos.standin.orm;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.db.Sql;
import kd.bos.standin.meta.MetadataRegistry;

/**
 * The head table is {@code t0}; a path through an entry, a multi-select base data or a base-data reference adds a
 * LEFT JOIN (one per distinct path prefix). {@link #params} collects the ? values in the order of the SQL text.
 */
final class QueryBuilder {

    /** A resolved path: its SQL expression and the Java type of its values. */
    static final class Column {
        final String sql;
        final Class<?> type;

        Column(String sql, Class<?> type) {
            this.sql = sql;
            this.type = type;
        }
    }

    private static final class Scope {
        final DynamicObjectType type;
        final String alias;

        Scope(DynamicObjectType type, String alias) {
            this.type = type;
            this.alias = alias;
        }

        String key() {
            return alias + "." + type.getPrimaryKey().getAlias();
        }
    }

    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "in", "is", "null", "like",
            "between", "true", "false", "exists", "escape", "case", "when", "then", "else", "end"));

    private final MainEntityType entity;
    private final Scope root;
    private final Map<String, Scope> joins = new LinkedHashMap<>();
    private final StringBuilder joinSql = new StringBuilder();
    private boolean oneToMany;
    final List<Object> params = new ArrayList<>();

    QueryBuilder(MainEntityType entity) {
        Orm.table(entity);
        this.entity = entity;
        this.root = new Scope(entity, "t0");
    }

    String from() {
        return " FROM " + entity.getAlias() + " t0" + joinSql;
    }

    String primaryKey() {
        return root.key();
    }

    /** True when a join through an entry or a multi-select field may repeat head rows. */
    boolean isOneToMany() {
        return oneToMany;
    }

    Column resolve(String path) {
        String text = path.trim();
        if (text.matches("-?\\d+")) {
            return new Column(text, Integer.class);
        }
        if (text.matches("-?\\d*\\.\\d+")) {
            return new Column(text, BigDecimal.class);
        }
        if (text.startsWith("'")) {
            return new Column(text, String.class);
        }
        String[] segments = text.split("\\.");
        Scope scope = root;
        String prefix = "";
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            boolean last = i == segments.length - 1;
            IDataEntityProperty primaryKey = scope.type.getPrimaryKey();
            if (primaryKey != null && primaryKey.getName().equalsIgnoreCase(segment) && last) {
                return new Column(scope.key(), primaryKey.getPropertyType());
            }
            DynamicProperty property = scope.type.getProperty(segment);
            if (property == null && scope == root) {
                String entry = entryHolding(segment);
                if (entry != null) {
                    scope = joins.get(entry);
                    prefix = entry;
                    property = scope.type.getProperty(segment);
                }
            }
            if (property == null) {
                throw new NoSuchPropertyException("entity " + entity.getName() + " has no property " + path);
            }
            prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                scope = join(prefix, itemType, "fid", scope.key());
                oneToMany = true;
                if (last) {
                    if (property instanceof MulBasedataProp) {
                        BasedataProp ref = (BasedataProp) itemType.getProperty("fbasedataid");
                        return new Column(scope.alias + "." + ref.getAlias(), idType(ref));
                    }
                    return new Column(scope.key(), Long.class);
                }
                continue;
            }
            if (property.getAlias() == null) {
                throw new KDException(BosErrorCode.sQL, "property " + path + " of " + entity.getName() + " is not stored");
            }
            String column = scope.alias + "." + property.getAlias();
            if (property instanceof BasedataProp) {
                BasedataProp basedata = (BasedataProp) property;
                if (last || (i == segments.length - 2 && "id".equalsIgnoreCase(segments[i + 1]))) {
                    return new Column(column, idType(basedata));
                }
                if (basedata instanceof ItemClassProp) {
                    throw new NoSuchPropertyException("can't follow item-class field " + path);
                }
                MainEntityType referenced = MetadataRegistry.entityType(basedata.getBaseEntityId());
                scope = join(prefix, referenced, referenced.getPrimaryKey().getAlias(), column);
                continue;
            }
            if (!last) {
                throw new NoSuchPropertyException("entity " + entity.getName() + " has no property " + path);
            }
            return new Column(column, valueType(property));
        }
        throw new NoSuchPropertyException("entity " + entity.getName() + " has no property " + path);
    }

    /** A field named without its entry: joins the entry whose type holds it and returns the entry's name, or null. */
    private String entryHolding(String name) {
        for (IDataEntityProperty property : entity.getProperties()) {
            if (property instanceof DynamicCollectionProperty && !(property instanceof MulBasedataProp)) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                if (itemType.getProperty(name) != null) {
                    oneToMany = true;
                    join(property.getName(), itemType, "fid", root.key());
                    return property.getName();
                }
            }
        }
        return null;
    }

    private Scope join(String path, DynamicObjectType type, String column, String outer) {
        Scope scope = joins.get(path);
        if (scope == null) {
            String table = Orm.table(type);
            scope = new Scope(type, "j" + (joins.size() + 1));
            joins.put(path, scope);
            joinSql.append(" LEFT JOIN ").append(table).append(' ').append(scope.alias).append(" ON ")
                    .append(scope.alias).append('.').append(column).append(" = ").append(outer);
        }
        return scope;
    }

    static Class<?> idType(BasedataProp basedata) {
        IDataEntityProperty refId = basedata.getParent() == null ? null : basedata.getParent().getProperty(basedata.getName() + "_id");
        return refId != null ? refId.getPropertyType() : Long.class;
    }

    static Class<?> valueType(IDataEntityProperty property) {
        Class<?> type = property.getPropertyType();
        return type != null && LocaleString.class.isAssignableFrom(type) ? String.class : type;
    }

    /** " WHERE ..." for the non-null filters (all of them must hold), or "". */
    String where(QFilter[] filters) {
        List<String> parts = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    parts.add("(" + filter(filter) + ")");
                }
            }
        }
        return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
    }

    private String filter(QFilter filter) {
        String sql = filter.getExpression() != null ? expression(filter.getExpression(), filter.getParameters())
                : condition(filter.getProperty(), filter.getCP(), filter.getValue());
        for (QFilter.QFilterNest nest : filter.getNests()) {
            sql = "(" + sql + ") " + ("OR".equalsIgnoreCase(nest.getOp()) ? "OR" : "AND") + " (" + filter(nest.getFilter()) + ")";
        }
        return sql;
    }

    private String condition(String property, String cp, Object value) {
        String op = cp == null ? "=" : cp.trim().toLowerCase().replaceAll("\\s+", " ");
        Column column = resolve(property);
        switch (op) {
            case "=":
            case "==":
            case "!=":
            case "<>":
                boolean equal = op.startsWith("=");
                if (value == null) {
                    return column.sql + (equal ? " IS NULL" : " IS NOT NULL");
                }
                if (value instanceof java.util.Collection || value.getClass().isArray()) {
                    return in(column, value, !equal);
                }
                return column.sql + (equal ? " = ?" : " <> ?") + param(value, column.type);
            case ">":
            case ">=":
            case "<":
            case "<=":
                return column.sql + " " + op + " ?" + param(value, column.type);
            case "in":
                return in(column, value, false);
            case "not in":
                return in(column, value, true);
            case "like":
            case "not like":
                return column.sql + " " + op.toUpperCase() + " ?" + param(value == null ? null : value.toString(), String.class);
            case "ftlike":
                return column.sql + " LIKE ?" + param("%" + value + "%", String.class);
            case "is null":
                return column.sql + " IS NULL";
            case "is not null":
                return column.sql + " IS NOT NULL";
            default:
                throw new KDException(BosErrorCode.filterSqlBuilder, "unknown compare operator " + cp + " in filter on " + property);
        }
    }

    private String in(Column column, Object value, boolean not) {
        List<Object> items = Values.items(value);
        if (items.isEmpty()) {
            return not ? "1 = 1" : "1 = 0";
        }
        for (Object item : items) {
            params.add(Values.toDb(item, column.type));
        }
        return column.sql + (not ? " NOT IN (" : " IN (") + Sql.marks(items.size()) + ")";
    }

    /** Adds the ? value; returns "" to append. */
    private String param(Object value, Class<?> type) {
        params.add(Values.toDb(value, type));
        return "";
    }

    /** A filter expression: its field paths become columns, its ? take the parameters in order. */
    private String expression(String expression, Object[] parameters) {
        StringBuilder sql = new StringBuilder();
        int next = 0;
        int i = 0;
        while (i < expression.length()) {
            char c = expression.charAt(i);
            if (c == '\'') {
                int end = i + 1;
                while (end < expression.length()) {
                    if (expression.charAt(end) == '\'') {
                        if (end + 1 < expression.length() && expression.charAt(end + 1) == '\'') {
                            end += 2;
                            continue;
                        }
                        break;
                    }
                    end++;
                }
                sql.append(expression, i, Math.min(end + 1, expression.length()));
                i = end + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < expression.length() && (Character.isLetterOrDigit(expression.charAt(end)) || expression.charAt(end) == '_'
                        || expression.charAt(end) == '.')) {
                    end++;
                }
                String word = expression.substring(i, end);
                int after = end;
                while (after < expression.length() && expression.charAt(after) == ' ') {
                    after++;
                }
                boolean function = after < expression.length() && expression.charAt(after) == '(';
                sql.append(KEYWORDS.contains(word.toLowerCase()) || function ? word : resolve(word).sql);
                i = end;
            } else {
                if (c == '?') {
                    params.add(Values.toDb(parameters != null && next < parameters.length ? parameters[next] : null, null));
                    next++;
                }
                sql.append(c);
                i++;
            }
        }
        return sql.toString();
    }

    /** " ORDER BY ..." or ""; a name that is no path may be one of the selected names. */
    String orderBy(String orderBys, Set<String> selectedNames) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (String item : orderBys.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String direction = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? " DESC" : "";
            String sql;
            try {
                sql = resolve(words[0]).sql;
            } catch (NoSuchPropertyException e) {
                if (selectedNames == null || !selectedNames.contains(words[0])) {
                    throw e;
                }
                sql = quote(words[0]);
            }
            parts.add(sql + direction);
        }
        return parts.isEmpty() ? "" : " ORDER BY " + String.join(", ", parts);
    }

    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
