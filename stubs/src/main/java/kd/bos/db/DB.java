// Stand-in for the Kingdee Cosmic platform: runs raw SQL on the database and gives out ids.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.id.IDService;
import kd.bos.standin.algo.DataSets;
import kd.bos.standin.db.Sql;
import kd.bos.standin.meta.MetadataRegistry;

/**
 * Every route names the one H2 database; statements run on the thread's connection (inside its open transaction, if
 * any). The first raw statement creates the tables of every described entity.
 */
public class DB {

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        MetadataRegistry.ensureAllTables();
        boolean result = Sql.execute(sql, params);
        if (isDdl(sql)) {
            MetadataRegistry.tablesChanged();
        }
        return result;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        MetadataRegistry.ensureAllTables();
        return Sql.batch(sql, paramsList);
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        MetadataRegistry.ensureAllTables();
        return Sql.query("select count(*) from information_schema.tables where upper(table_name) = upper(?) and table_schema = schema()",
                new Object[] {tableName}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static boolean exitsIndex(DBRoute route, String tableName, String indexName) {
        return Sql.query("select count(*) from information_schema.indexes where upper(table_name) = upper(?) and upper(index_name) = upper(?)"
                + " and table_schema = schema()", new Object[] {tableName, indexName}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        MetadataRegistry.ensureAllTables();
        return Sql.query(sql, params, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        MetadataRegistry.ensureAllTables();
        return DataSets.fromSql(sql);
    }

    public static long genGlobalLongId() {
        return IDService.get().genLongId();
    }

    public static long[] genGlobalLongIds(int count) {
        return IDService.get().genLongIds(count);
    }

    public static long genLongId(String tableName) {
        return IDService.get().genLongId();
    }

    public static long[] genLongIds(String tableName, int count) {
        return IDService.get().genLongIds(count);
    }

    private static boolean isDdl(String sql) {
        String text = sql.trim().toLowerCase();
        return text.startsWith("drop ") || text.startsWith("alter ") || text.startsWith("create ");
    }
}
