// Stand-in for the Kingdee Cosmic platform: runs SQL with ? parameters on this thread's H2 connection.
package kd.bos.standin.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public final class Sql {

    private Sql() {
    }

    /** count parameter marks: "?, ?, ?". */
    public static String marks(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    public static <T> T query(String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (KDException e) {
            throw e;
        } catch (Exception e) {
            throw failure(e, sql);
        }
    }

    /** Rows as arrays of column values. */
    public static List<Object[]> rows(String sql, Object[] params) {
        return query(sql, params, resultSet -> {
            int count = resultSet.getMetaData().getColumnCount();
            List<Object[]> rows = new ArrayList<>();
            while (resultSet.next()) {
                Object[] row = new Object[count];
                for (int i = 0; i < count; i++) {
                    row[i] = resultSet.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** JDBC's answer: true when the statement gave a result set. */
    public static boolean execute(String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.execute();
        } catch (SQLException e) {
            throw failure(e, sql);
        }
    }

    /** Runs the statement on the connection of its own (see {@link H2#autonomous()}), committed at once. */
    public static void executeAutonomous(String sql, Object[] params) {
        synchronized (H2.class) {
            try (PreparedStatement statement = H2.autonomous().prepareStatement(sql)) {
                bind(statement, params);
                statement.execute();
            } catch (SQLException e) {
                throw failure(e, sql);
            }
        }
    }

    public static int update(String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw failure(e, sql);
        }
    }

    public static int[] batch(String sql, Collection<Object[]> paramsList) {
        if (paramsList.isEmpty()) {
            return new int[0];
        }
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw failure(e, sql);
        }
    }

    private static Connection connection() {
        return H2.connection();
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, toJdbc(params[i]));
        }
    }

    /** A parameter value as JDBC takes it. */
    public static Object toJdbc(Object value) {
        if (value instanceof SqlParameter) {
            value = ((SqlParameter) value).getValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)
                && !(value instanceof java.sql.Time)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        if (value instanceof kd.bos.dataentity.entity.LocaleString) {
            return value.toString();
        }
        if (value instanceof Enum<?>) {
            return value.toString();
        }
        return value;
    }

    private static KDException failure(Exception e, String sql) {
        return new KDException(e, BosErrorCode.sQL, e.getMessage() + " [" + sql + "]");
    }
}
