/*
 * Holds one SQL statement, its parameters and the database route resolved from a route key, so
 * they can be passed around together.
 */
package kd.macc.faf.algox;

import kd.bos.db.DBRoute;

public class FAFExecuteDB {
    private final DBRoute dbRoute;
    private final String sql;
    private final Object[] params;

    public FAFExecuteDB(String routeKey, String sql, Object[] params) {
        // The route is resolved once here from the key; the params array is kept by reference.
        this.dbRoute = DBRoute.of(routeKey);
        this.sql = sql;
        this.params = params;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }
}
