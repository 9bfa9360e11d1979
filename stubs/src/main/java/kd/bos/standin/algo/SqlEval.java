// Stand-in for the Kingdee Cosmic platform: evaluates Algo expression strings over rows by handing them to H2.
package kd.bos.standin.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;

/**
 * The rows are put in a scratch table of a separate in-memory H2 database (so that the DDL never
 * touches the transactions of the application database), with one column C&lt;i&gt; per field the
 * expressions read; a light tokenizer maps the DataSet's field names (dotted ones too) in the
 * expressions onto those columns. H2 does the rest.
 */
final class SqlEval {

    private static final String SCRATCH_URL = "jdbc:h2:mem:standin_algo;DB_CLOSE_DELAY=-1;DEFAULT_NULL_ORDERING=HIGH";
    private static final ThreadLocal<Connection> SCRATCH = new ThreadLocal<>();
    private static final AtomicLong TABLE_SEQ = new AtomicLong();
    private static final int MAX_SCALE = 10;

    /** Result of an evaluation: the types of the expressions and, per kept row, its index then the values. */
    static final class Result {
        final DataType[] types;
        final List<Object[]> rows;

        Result(DataType[] types, List<Object[]> rows) {
            this.types = types;
            this.rows = rows;
        }
    }

    private SqlEval() {
    }

    /**
     * Evaluates the expressions over each row kept by the condition (null: every row). Each result
     * row is {index of the source row, value of expression 0, ...}, in the order of the source rows.
     */
    static Result evaluate(RowMeta meta, List<Object[]> rows, List<String> expressions, String condition) {
        Map<String, Integer> fields = new HashMap<>();
        for (int i = meta.getFieldCount() - 1; i >= 0; i--) {
            fields.put(meta.getField(i).getName().toLowerCase(), i);
        }
        TreeSet<Integer> used = new TreeSet<>();
        StringBuilder select = new StringBuilder("SELECT \"__RN\"");
        for (String expression : expressions) {
            select.append(", (").append(translate(expression, fields, used)).append(')');
        }
        String table = "T" + TABLE_SEQ.incrementAndGet();
        select.append(" FROM ").append(table);
        if (condition != null) {
            select.append(" WHERE ").append(translate(condition, fields, used));
        }
        select.append(" ORDER BY \"__RN\"");
        Integer[] columns = used.toArray(new Integer[0]);
        Connection conn = scratch();
        try {
            createAndFill(conn, table, meta, rows, columns);
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(select.toString())) {
                ResultSetMetaData md = rs.getMetaData();
                int n = expressions.size();
                int[] sqlTypes = new int[n];
                DataType[] types = new DataType[n];
                for (int i = 0; i < n; i++) {
                    sqlTypes[i] = md.getColumnType(i + 2);
                    types[i] = dataTypeOf(sqlTypes[i]);
                }
                List<Object[]> result = new ArrayList<>();
                while (rs.next()) {
                    Object[] values = new Object[n + 1];
                    values[0] = rs.getInt(1);
                    for (int i = 0; i < n; i++) {
                        values[i + 1] = tidy(readValue(rs, i + 2, sqlTypes[i]));
                    }
                    result.add(values);
                }
                return new Result(types, result);
            }
        } catch (SQLException e) {
            throw new AlgoException("stand-in: can't evaluate " + expressions
                    + (condition == null ? "" : " where " + condition) + " over " + meta + ": " + e.getMessage());
        } finally {
            try (Statement st = conn.createStatement()) {
                st.execute("DROP TABLE IF EXISTS " + table);
            } catch (SQLException ignored) {
                // the scratch table dies with the scratch database anyway
            }
        }
    }

    private static void createAndFill(Connection conn, String table, RowMeta meta, List<Object[]> rows, Integer[] columns)
            throws SQLException {
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table).append(" (\"__RN\" INT");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (?");
        DataType[] types = new DataType[columns.length];
        for (int c = 0; c < columns.length; c++) {
            types[c] = typeOf(meta, rows, columns[c]);
            ddl.append(", \"C").append(columns[c]).append("\" ").append(sqlTypeName(types[c]));
            insert.append(", ?");
        }
        try (Statement st = conn.createStatement()) {
            st.execute(ddl.append(')').toString());
        }
        try (PreparedStatement ps = conn.prepareStatement(insert.append(')').toString())) {
            batch(ps, rows, (r, row) -> {
                ps.setInt(1, r);
                for (int c = 0; c < columns.length; c++) {
                    ps.setObject(c + 2, toSqlValue(row[columns[c]], types[c], meta.getField(columns[c]).getName()));
                }
            });
        }
    }

    /** Sets a row's parameters (the row's index and values) on a statement. */
    interface Binder {
        void bind(int index, Object[] row) throws SQLException;
    }

    /** Runs the statement once a row, the binder setting its parameters, in batches of 1000. */
    static void batch(PreparedStatement ps, List<Object[]> rows, Binder binder) throws SQLException {
        int r = 0;
        for (Object[] row : rows) {
            binder.bind(r, row);
            ps.addBatch();
            if (++r % 1000 == 0 || r == rows.size()) {
                ps.executeBatch();
            }
        }
    }

    /** The field's type, or when it has none, the type of its first value. */
    private static DataType typeOf(RowMeta meta, List<Object[]> rows, int index) {
        DataType type = meta.getField(index).getDataType();
        if (type != null) {
            return type;
        }
        for (Object[] row : rows) {
            Object v = row[index];
            if (v instanceof Long) {
                return DataType.LongType;
            } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
                return DataType.IntegerType;
            } else if (v instanceof Number) {
                return DataType.BigDecimalType;
            } else if (v instanceof Boolean) {
                return DataType.BooleanType;
            } else if (v instanceof Date) {
                return DataType.TimestampType;
            } else if (v != null) {
                return DataType.StringType;
            }
        }
        return DataType.StringType;
    }

    static String sqlTypeName(DataType type) {
        switch (type.getName()) {
            case "Long":
                return "BIGINT";
            case "Integer":
                return "INTEGER";
            case "BigDecimal":
                return "NUMERIC(38," + MAX_SCALE + ")";
            case "Boolean":
                return "BOOLEAN";
            case "Date":
            case "Timestamp":
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    static Object toSqlValue(Object v, DataType type, String field) {
        if (v == null) {
            return null;
        }
        try {
            switch (type.getName()) {
                case "Long":
                    return RowValues.toLong(v);
                case "Integer":
                    return RowValues.toInteger(v);
                case "BigDecimal":
                    return RowValues.toBigDecimal(v);
                case "Boolean":
                    return RowValues.toBoolean(v);
                case "Date":
                case "Timestamp":
                    return new Timestamp(RowValues.toDate(v).getTime());
                default:
                    return v.toString();
            }
        } catch (RuntimeException e) {
            throw new AlgoException("value " + v + " of field " + field + " is not a " + type);
        }
    }

    /** A JDBC parameter value: java.util.Date becomes a Timestamp, the rest goes as it is. */
    static Object jdbcValue(Object v) {
        if (v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
            return new Timestamp(((Date) v).getTime());
        }
        return v;
    }

    static DataType dataTypeOf(int sqlType) {
        switch (sqlType) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }

    static Object readValue(ResultSet rs, int column, int sqlType) throws SQLException {
        Object v;
        switch (sqlType) {
            case Types.BIGINT:
                v = rs.getLong(column);
                break;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                v = rs.getInt(column);
                break;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                v = rs.getBigDecimal(column);
                break;
            case Types.BOOLEAN:
            case Types.BIT:
                v = rs.getBoolean(column);
                break;
            case Types.DATE:
                java.sql.Date d = rs.getDate(column);
                v = d == null ? null : new Date(d.getTime());
                break;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                v = rs.getTimestamp(column);
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                v = rs.getString(column);
                break;
            default:
                v = rs.getObject(column);
        }
        return rs.wasNull() ? null : v;
    }

    /** Decimal results of expressions lose the padding H2's arithmetic gives them. */
    private static Object tidy(Object v) {
        if (v instanceof BigDecimal) {
            BigDecimal d = (BigDecimal) v;
            if (d.scale() > MAX_SCALE) {
                d = d.setScale(MAX_SCALE, RoundingMode.HALF_UP);
            }
            d = d.stripTrailingZeros();
            return d.scale() < 0 ? d.setScale(0) : d;
        }
        return v;
    }

    /**
     * Replaces the field names of an expression (matched case-insensitively, dotted names as one
     * name) by their scratch columns; string literals, function names and other words stay as they
     * are. {@code ==} becomes {@code =} and {@code &&} becomes AND.
     */
    static String translate(String expression, Map<String, Integer> fields, Set<Integer> used) {
        StringBuilder out = new StringBuilder();
        int n = expression.length();
        int i = 0;
        while (i < n) {
            char ch = expression.charAt(i);
            if (ch == '\'') {
                int j = i + 1;
                while (j < n) {
                    if (expression.charAt(j) == '\'') {
                        if (j + 1 < n && expression.charAt(j + 1) == '\'') {
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    j++;
                }
                out.append(expression, i, Math.min(j + 1, n));
                i = j + 1;
            } else if (ch == '"') {
                int j = expression.indexOf('"', i + 1);
                j = j < 0 ? n : j;
                String name = expression.substring(i + 1, j);
                Integer index = fields.get(name.toLowerCase());
                if (index != null) {
                    used.add(index);
                    out.append("\"C").append(index).append('"');
                } else {
                    out.append(expression, i, Math.min(j + 1, n));
                }
                i = j + 1;
            } else if (Character.isLetter(ch) || ch == '_' || ch == '$') {
                int j = i;
                while (j < n) {
                    char c = expression.charAt(j);
                    if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                        j++;
                    } else if (c == '.' && j + 1 < n && (Character.isLetter(expression.charAt(j + 1))
                            || expression.charAt(j + 1) == '_')) {
                        j++;
                    } else {
                        break;
                    }
                }
                String word = expression.substring(i, j);
                int k = j;
                while (k < n && Character.isWhitespace(expression.charAt(k))) {
                    k++;
                }
                boolean function = k < n && expression.charAt(k) == '(';
                Integer index = function ? null : fields.get(word.toLowerCase());
                if (index != null) {
                    used.add(index);
                    out.append("\"C").append(index).append('"');
                } else {
                    out.append(word);
                }
                i = j;
            } else if (Character.isDigit(ch)) {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expression.charAt(j)) || expression.charAt(j) == '.')) {
                    j++;
                }
                out.append(expression, i, j);
                i = j;
            } else if (ch == '=' && i + 1 < n && expression.charAt(i + 1) == '=') {
                out.append('=');
                i += 2;
            } else if (ch == '&' && i + 1 < n && expression.charAt(i + 1) == '&') {
                out.append(" AND ");
                i += 2;
            } else {
                out.append(ch);
                i++;
            }
        }
        return out.toString();
    }

    private static Connection scratch() {
        try {
            Connection conn = SCRATCH.get();
            if (conn == null || conn.isClosed()) {
                conn = DriverManager.getConnection(SCRATCH_URL, "sa", "");
                SCRATCH.set(conn);
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in: can't open the Algo scratch database: " + e.getMessage(), e);
        }
    }
}
