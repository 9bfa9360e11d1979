// Stand-in for the Kingdee Cosmic platform: the one embedded H2 database (in memory) that holds every table.
package kd.bos.standin.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.standin.designer.FormDesigns;

/**
 * Each thread works on its own connection to the same in-memory database; outside a transaction
 * the connection commits each statement.
 */
public final class H2 {

    private static final String URL = "jdbc:h2:mem:faf;DB_CLOSE_DELAY=-1;DEFAULT_NULL_ORDERING=HIGH";

    private static final ThreadLocal<Connection> CONNECTION = new ThreadLocal<>();

    private static volatile boolean started;

    private H2() {
    }

    /** The database's start: the platform's own tables that raw SQL may read before anything writes them (saved forms, Qing's bills). */
    private static void start() {
        if (started) {
            return;
        }
        synchronized (H2.class) {
            if (started) {
                return;
            }
            started = true;
        }
        FormDesigns.createTable();
        Sql.executeAutonomous("CREATE TABLE IF NOT EXISTS t_qing_bill (fid BIGINT NOT NULL PRIMARY KEY, ffilter VARBINARY)", null);
    }

    private static Connection autonomous;

    /**
     * A connection of its own that commits each statement (tables are made there: DDL on a thread's connection would
     * commit that thread's open transaction).
     */
    public static synchronized Connection autonomous() {
        try {
            if (autonomous == null || autonomous.isClosed()) {
                connection();
                autonomous = DriverManager.getConnection(URL, "sa", "");
            }
            return autonomous;
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in: can't open the H2 database: " + e.getMessage(), e);
        }
    }

    /** This thread's connection, opened on first use. */
    public static Connection connection() {
        try {
            Connection connection = CONNECTION.get();
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                CONNECTION.set(connection);
                start();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException("stand-in: can't open the H2 database: " + e.getMessage(), e);
        }
    }
}
