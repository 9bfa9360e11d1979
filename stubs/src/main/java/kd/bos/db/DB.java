// Stand-in for the Kingdee Cosmic platform: runs raw SQL on the database and gives out ids.
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.id.IDService;

public class DB {

    private static UnsupportedOperationException noDatabase() {
        return new UnsupportedOperationException("stand-in: raw SQL needs the H2 database");
    }

    public static boolean execute(DBRoute route, String sql) {
        throw noDatabase();
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        throw noDatabase();
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        throw noDatabase();
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        throw noDatabase();
    }

    public static boolean exitsIndex(DBRoute route, String tableName, String indexName) {
        throw noDatabase();
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        throw noDatabase();
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        throw noDatabase();
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        throw noDatabase();
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        throw noDatabase();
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
}
