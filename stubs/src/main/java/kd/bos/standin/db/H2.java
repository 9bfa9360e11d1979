// Stand-in for the Kingdee Cosmic platform: the one embedded H2 database (in memory) that holds every table.
package kd.bos.standin.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Each thread works on its own connection to the same in-memory database; outside a transaction
 * the connection commits each statement.
 */
public final class H2 {

    private static final String URL = "jdbc:h2:mem:faf;DB_CLOSE_DELAY=-1;DEFAULT_NULL_ORDERING=HIGH";

    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();

    private H2() {
    }

    /** This thread's connection, opened on first use. */
    public static Connection connection() {
        try {
            Connection connection = CONNECTION.get();
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                CONNECTION.set(connection);
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in: can't open the H2 database: " + e.getMessage(), e);
        }
    }
}
