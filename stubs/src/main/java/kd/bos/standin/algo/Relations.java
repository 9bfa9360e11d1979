// Stand-in for the Kingdee Cosmic platform: the relational operations of the Algo and AlgoX engines over in-memory tables.
package kd.bos.standin.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * Plain field references, grouping, joining and sorting run in Java; anything that is an expression
 * (a computed select item, a constant, a filter condition) goes to H2 through {@link SqlEval}.
 */
final class Relations {

    private static final Pattern AS_ALIAS =
            Pattern.compile("(?is)^(.*\\S)\\s+as\\s+(\"[^\"]+\"|[\\p{L}_$][\\p{L}\\p{N}_$.]*)\\s*$");
    private static final Pattern BARE_ALIAS =
            Pattern.compile("(?s)^(.*[\\p{L}\\p{N}_$)'\"])\\s+([\\p{L}_$][\\p{L}\\p{N}_$]*)\\s*$");
    private static final Pattern ORDER = Pattern.compile("(?is)^(.*\\S)\\s+(asc|desc)\\s*$");
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("end", "asc", "desc", "null", "true",
            "false", "and", "or", "not", "is", "then", "else", "when", "like", "in", "between", "case", "distinct"));

    enum Aggregate { SUM, COUNT, MIN, MAX, AVG }

    /** One aggregate of a group-by: the field it reads (null for COUNT of rows) and the name of its result. */
    static final class Agg {
        final Aggregate kind;
        final String field;
        final String alias;

        Agg(Aggregate kind, String field, String alias) {
            this.kind = kind;
            this.field = field;
            this.alias = alias;
        }
    }

    /** A select item: an expression (or a field, then index >= 0) and the name of its result. */
    private static final class Item {
        final String expression;
        final String alias;
        final int index;

        Item(String expression, String alias, int index) {
            this.expression = expression;
            this.alias = alias;
            this.index = index;
        }
    }

    private Relations() {
    }

    // ---- select, expressions, constants

    static Table select(Table t, String[] items) {
        return project(t.meta, t.rows, items);
    }

    /** Each item is a field, or an expression, optionally followed by "as alias" or just " alias". */
    static Table project(RowMeta meta, List<Object[]> rows, String[] items) {
        Item[] parsed = new Item[items.length];
        List<String> expressions = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            parsed[i] = parseItem(items[i], meta);
            if (parsed[i].index < 0) {
                expressions.add(parsed[i].expression);
            }
        }
        SqlEval.Result computed = expressions.isEmpty() ? null : SqlEval.evaluate(meta, rows, expressions, null);
        Field[] fields = new Field[items.length];
        int[] sources = new int[items.length];
        int k = 0;
        for (int i = 0; i < items.length; i++) {
            Item item = parsed[i];
            if (item.index >= 0) {
                Field f = meta.getField(item.index);
                fields[i] = new Field(item.alias == null ? f.getName() : item.alias, f.getDataType(), f.isNullable());
                sources[i] = -1;
            } else {
                fields[i] = new Field(item.alias == null ? item.expression : item.alias, computed.types[k]);
                sources[i] = ++k;
            }
        }
        List<Object[]> out = new ArrayList<>(rows.size());
        for (int r = 0; r < rows.size(); r++) {
            Object[] row = rows.get(r);
            Object[] values = new Object[items.length];
            for (int i = 0; i < items.length; i++) {
                values[i] = sources[i] < 0 ? row[parsed[i].index] : computed.rows.get(r)[sources[i]];
            }
            out.add(values);
        }
        return new Table(new RowMeta(fields), out);
    }

    private static Item parseItem(String text, RowMeta meta) {
        String expression = text.trim();
        String alias = null;
        int index = fieldIndex(meta, expression);
        if (index < 0) {
            Matcher m = AS_ALIAS.matcher(expression);
            if (m.matches()) {
                expression = m.group(1).trim();
                alias = unquote(m.group(2));
            } else {
                m = BARE_ALIAS.matcher(expression);
                if (m.matches() && !KEYWORDS.contains(m.group(2).toLowerCase())
                        && !KEYWORDS.contains(lastWord(m.group(1)))) {
                    expression = m.group(1).trim();
                    alias = m.group(2);
                }
            }
            index = fieldIndex(meta, expression);
        }
        return new Item(expression, alias, index);
    }

    private static String lastWord(String s) {
        int i = s.length();
        while (i > 0 && Character.isLetter(s.charAt(i - 1))) {
            i--;
        }
        return s.substring(i).toLowerCase();
    }

    private static String unquote(String name) {
        return name.startsWith("\"") && name.endsWith("\"") ? name.substring(1, name.length() - 1) : name;
    }

    private static int fieldIndex(RowMeta meta, String name) {
        return meta.getFieldIndex(unquote(name), false);
    }

    static Table filter(Table t, String condition) {
        SqlEval.Result kept = SqlEval.evaluate(t.meta, t.rows, Collections.emptyList(), condition);
        List<Object[]> out = new ArrayList<>(kept.rows.size());
        for (Object[] r : kept.rows) {
            out.add(t.rows.get((Integer) r[0]));
        }
        return new Table(t.meta, out);
    }

    /** Adds one field per expression (a constant, a field, or a computed expression) named by its alias. */
    static Table addExpressions(Table t, String[] expressions, String[] aliases) {
        String[] items = new String[expressions.length];
        for (int i = 0; i < expressions.length; i++) {
            items[i] = expressions[i] + " AS \"" + aliases[i] + "\"";
        }
        Table added = project(t.meta, t.rows, items);
        return besides(t, added);
    }

    static Table addConstants(Table t, Field[] fields, Object[] values) {
        Field[] all = Arrays.copyOf(t.meta.getFields(), t.meta.getFieldCount() + fields.length);
        System.arraycopy(fields, 0, all, t.meta.getFieldCount(), fields.length);
        List<Object[]> out = new ArrayList<>(t.rows.size());
        for (Object[] row : t.rows) {
            Object[] values2 = Arrays.copyOf(row, all.length);
            System.arraycopy(values, 0, values2, row.length, fields.length);
            out.add(values2);
        }
        return new Table(new RowMeta(all), out);
    }

    /** The fields of both tables side by side (same row count, same order). */
    static Table besides(Table left, Table right) {
        int l = left.meta.getFieldCount();
        Field[] all = Arrays.copyOf(left.meta.getFields(), l + right.meta.getFieldCount());
        System.arraycopy(right.meta.getFields(), 0, all, l, right.meta.getFieldCount());
        List<Object[]> out = new ArrayList<>(left.rows.size());
        for (int r = 0; r < left.rows.size(); r++) {
            Object[] values = Arrays.copyOf(left.rows.get(r), all.length);
            System.arraycopy(right.rows.get(r), 0, values, l, right.meta.getFieldCount());
            out.add(values);
        }
        return new Table(new RowMeta(all), out);
    }

    static Table removeFields(Table t, String[] names) {
        Set<String> removed = new HashSet<>();
        for (String name : names) {
            removed.add(name.trim().toLowerCase());
        }
        List<String> kept = new ArrayList<>();
        for (Field f : t.meta.getFields()) {
            if (!removed.contains(f.getName().toLowerCase())) {
                kept.add(f.getName());
            }
        }
        return keep(t, indexes(t.meta, kept.toArray(new String[0])));
    }

    private static Table keep(Table t, int[] indexes) {
        Field[] fields = new Field[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            fields[i] = t.meta.getField(indexes[i]);
        }
        List<Object[]> out = new ArrayList<>(t.rows.size());
        for (Object[] row : t.rows) {
            Object[] values = new Object[indexes.length];
            for (int i = 0; i < indexes.length; i++) {
                values[i] = row[indexes[i]];
            }
            out.add(values);
        }
        return new Table(new RowMeta(fields), out);
    }

    // ---- union, order, distinct, limit, count

    /** Rows of all tables, matched by position, under the first table's fields. */
    static Table union(Table first, List<Table> others) {
        int width = first.meta.getFieldCount();
        List<Object[]> out = new ArrayList<>(first.rows);
        for (Table other : others) {
            if (other.meta.getFieldCount() != width) {
                throw new AlgoException("union of data sets with different field counts: " + first.meta + " and "
                        + other.meta);
            }
            out.addAll(other.rows);
        }
        return new Table(first.meta, out);
    }

    /** Each item is a field or an expression, optionally followed by asc or desc; nulls sort as the highest. */
    static Table orderBy(Table t, String[] items) {
        int n = items.length;
        int[] keys = new int[n];
        boolean[] desc = new boolean[n];
        List<String> expressions = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            String item = items[i].trim();
            Matcher m = ORDER.matcher(item);
            if (m.matches()) {
                item = m.group(1).trim();
                desc[i] = "desc".equalsIgnoreCase(m.group(2));
            }
            keys[i] = fieldIndex(t.meta, item);
            if (keys[i] < 0) {
                keys[i] = -1 - expressions.size();
                expressions.add(item);
            }
        }
        SqlEval.Result computed = expressions.isEmpty() ? null : SqlEval.evaluate(t.meta, t.rows, expressions, null);
        Integer[] order = new Integer[t.rows.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Comparator<Integer> cmp = (a, b) -> {
            for (int i = 0; i < n; i++) {
                Object va = keys[i] >= 0 ? t.rows.get(a)[keys[i]] : computed.rows.get(a)[-keys[i]];
                Object vb = keys[i] >= 0 ? t.rows.get(b)[keys[i]] : computed.rows.get(b)[-keys[i]];
                int c = compareNullsHigh(va, vb);
                if (c != 0) {
                    return desc[i] ? -c : c;
                }
            }
            return 0;
        };
        Arrays.sort(order, cmp);
        List<Object[]> out = new ArrayList<>(order.length);
        for (Integer i : order) {
            out.add(t.rows.get(i));
        }
        return new Table(t.meta, out);
    }

    static Table distinct(Table t) {
        int[] all = new int[t.meta.getFieldCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        Set<RowKey> seen = new HashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : t.rows) {
            if (seen.add(new RowKey(row, all))) {
                out.add(row);
            }
        }
        return new Table(t.meta, out);
    }

    static Table limit(Table t, int start, int length) {
        int from = Math.max(0, Math.min(start, t.rows.size()));
        int to = length < 0 ? t.rows.size() : (int) Math.min((long) from + length, t.rows.size());
        return new Table(t.meta, new ArrayList<>(t.rows.subList(from, to)));
    }

    /** The number of non-null values of the field (distinct ones when asked). */
    static int count(Table t, String field, boolean distinct) {
        int index = t.meta.getFieldIndex(field);
        int[] key = {index};
        Set<RowKey> seen = new HashSet<>();
        int count = 0;
        for (Object[] row : t.rows) {
            if (row[index] != null && (!distinct || seen.add(new RowKey(row, key)))) {
                count++;
            }
        }
        return count;
    }

    // ---- grouping

    static int[] indexes(RowMeta meta, String[] fields) {
        int[] indexes = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            indexes[i] = meta.getFieldIndex(fields[i].trim());
        }
        return indexes;
    }

    /** The rows by the values of the key fields, groups in the order of their first row; null is a value. */
    static LinkedHashMap<RowKey, List<Object[]>> group(List<Object[]> rows, int[] keys) {
        LinkedHashMap<RowKey, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : rows) {
            groups.computeIfAbsent(new RowKey(row, keys), k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    /**
     * One row per group: the group fields then the aggregates. Without group fields the whole table
     * is one group, even when empty (as in SQL).
     */
    static Table aggregate(Table t, String[] groupFields, List<Agg> aggs) {
        int[] keys = indexes(t.meta, groupFields);
        int[] sources = new int[aggs.size()];
        Field[] fields = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = t.meta.getField(keys[i]).copy();
        }
        for (int a = 0; a < aggs.size(); a++) {
            Agg agg = aggs.get(a);
            sources[a] = agg.field == null ? -1 : t.meta.getFieldIndex(agg.field.trim());
            DataType source = sources[a] < 0 ? null : t.meta.getField(sources[a]).getDataType();
            fields[keys.length + a] = new Field(agg.alias, resultType(agg.kind, source));
        }
        LinkedHashMap<RowKey, List<Object[]>> groups = group(t.rows, keys);
        if (keys.length == 0 && groups.isEmpty()) {
            groups.put(new RowKey(new Object[0], keys), new ArrayList<>());
        }
        List<Object[]> out = new ArrayList<>(groups.size());
        for (List<Object[]> rows : groups.values()) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < keys.length; i++) {
                values[i] = rows.get(0)[keys[i]];
            }
            for (int a = 0; a < aggs.size(); a++) {
                values[keys.length + a] = compute(aggs.get(a).kind, rows, sources[a], fields[keys.length + a]);
            }
            out.add(values);
        }
        return new Table(new RowMeta(fields), out);
    }

    private static DataType resultType(Aggregate kind, DataType source) {
        switch (kind) {
            case COUNT:
                return DataType.LongType;
            case AVG:
                return DataType.BigDecimalType;
            case SUM:
                return DataType.LongType.equals(source) || DataType.IntegerType.equals(source)
                        ? DataType.LongType : DataType.BigDecimalType;
            default:
                return source;
        }
    }

    private static Object compute(Aggregate kind, List<Object[]> rows, int source, Field result) {
        if (kind == Aggregate.COUNT) {
            long count = 0;
            for (Object[] row : rows) {
                if (source < 0 || row[source] != null) {
                    count++;
                }
            }
            return count;
        }
        if (kind == Aggregate.MIN || kind == Aggregate.MAX) {
            Object best = null;
            for (Object[] row : rows) {
                Object v = row[source];
                if (v != null && (best == null || (kind == Aggregate.MIN ? compare(v, best) < 0 : compare(v, best) > 0))) {
                    best = v;
                }
            }
            return best;
        }
        BigDecimal sum = null;
        long n = 0;
        for (Object[] row : rows) {
            BigDecimal v = RowValues.toBigDecimal(row[source]);
            if (v != null) {
                sum = sum == null ? v : sum.add(v);
                n++;
            }
        }
        if (sum == null) {
            return null;
        }
        if (kind == Aggregate.AVG) {
            BigDecimal avg = sum.divide(BigDecimal.valueOf(n), Math.max(sum.scale(), 10), RoundingMode.HALF_UP)
                    .stripTrailingZeros();
            return avg.scale() < sum.scale() ? avg.setScale(sum.scale()) : avg;
        }
        return DataType.LongType.equals(result.getDataType()) ? (Object) sum.longValue() : sum;
    }

    // ---- joins

    /**
     * Pairs {left row or null, right row or null} of rows whose key values are equal (a null key
     * matches nothing), each left row with its matches in right order; unmatched left rows follow
     * their place when keepLeft, unmatched right rows come last when keepRight.
     */
    static List<Object[][]> join(List<Object[]> left, int[] leftKeys, List<Object[]> right, int[] rightKeys,
            boolean keepLeft, boolean keepRight) {
        Map<RowKey, List<Integer>> index = new HashMap<>();
        for (int r = 0; r < right.size(); r++) {
            RowKey key = new RowKey(right.get(r), rightKeys);
            if (!key.hasNull()) {
                index.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        boolean[] matched = new boolean[right.size()];
        List<Object[][]> out = new ArrayList<>();
        for (Object[] l : left) {
            RowKey key = new RowKey(l, leftKeys);
            List<Integer> matches = key.hasNull() ? null : index.get(key);
            if (matches == null) {
                if (keepLeft) {
                    out.add(new Object[][] {l, null});
                }
                continue;
            }
            for (Integer r : matches) {
                matched[r] = true;
                out.add(new Object[][] {l, right.get(r)});
            }
        }
        if (keepRight) {
            for (int r = 0; r < right.size(); r++) {
                if (!matched[r]) {
                    out.add(new Object[][] {null, right.get(r)});
                }
            }
        }
        return out;
    }

    // ---- comparing values

    static int compareNullsHigh(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        return compare(a, b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return RowValues.toBigDecimal(a).compareTo(RowValues.toBigDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
