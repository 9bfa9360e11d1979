// Stand-in for the Kingdee Cosmic platform: an Output running a parameterised SQL statement for each row.
package kd.bos.algo.output;

import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public class DbOutput implements Output {

    private final String dbRouteKey;
    private final String sql;
    private final RowMeta rowMeta;

    public DbOutput(String dbRouteKey, String sql, RowMeta rowMeta) {
        this.dbRouteKey = dbRouteKey;
        this.sql = sql;
        this.rowMeta = rowMeta;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public String getSql() {
        return sql;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
