// Stand-in for the Kingdee Cosmic platform: creates Algo DataSets over the H2 database.
package kd.bos.standin.algo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.standin.db.H2;

public final class DataSets {

    private DataSets() {
    }

    /**
     * The rows of a query on the H2 database; each column's label is a field name of the DataSet.
     * A label H2 gives all in capitals (an unquoted alias) is taken in lower case; quote an alias
     * to keep its case. java.util.Date parameters are passed as timestamps.
     */
    public static DataSet fromSql(String sql, Object... params) {
        return new LocalDataSet(query(sql, params));
    }

    /** A DataSet over rows already in memory. */
    public static DataSet fromRows(RowMeta rowMeta, List<Object[]> rows) {
        return new LocalDataSet(new Table(rowMeta, new ArrayList<>(rows)));
    }

    static Table query(String sql, Object[] params) {
        Connection conn = H2.connection();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            if (params != null) {
                for (int i = 0; i < params.length; i++) {
                    ps.setObject(i + 1, SqlEval.jdbcValue(params[i]));
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                Field[] fields = new Field[n];
                int[] types = new int[n];
                for (int i = 0; i < n; i++) {
                    types[i] = md.getColumnType(i + 1);
                    fields[i] = new Field(fieldName(md.getColumnLabel(i + 1)), SqlEval.dataTypeOf(types[i]));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] values = new Object[n];
                    for (int i = 0; i < n; i++) {
                        values[i] = SqlEval.readValue(rs, i + 1, types[i]);
                    }
                    rows.add(values);
                }
                return new Table(new RowMeta(fields), rows);
            }
        } catch (SQLException e) {
            throw new AlgoException("stand-in: query failed: " + sql + ": " + e.getMessage());
        }
    }

    private static String fieldName(String label) {
        return label.equals(label.toUpperCase()) ? label.toLowerCase() : label;
    }

    /** A DataSet over the rows of the inputs. */
    public static DataSet fromInputs(Input[] inputs) {
        return new LocalDataSet(read(inputs));
    }

    /** The rows of the inputs one after the other, under the first input's fields. */
    static Table read(Input[] inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new AlgoException("no input to read");
        }
        Table first = read(inputs[0]);
        List<Table> others = new ArrayList<>();
        for (int i = 1; i < inputs.length; i++) {
            others.add(read(inputs[i]));
        }
        return others.isEmpty() ? first : Relations.union(first, others);
    }

    /** OrmInput: the entity's rows through the ORM; CustomizedInput: the rows of its iterator. */
    static Table read(Input input) {
        if (input instanceof OrmInput) {
            OrmInput orm = (OrmInput) input;
            DataSet ds = QueryServiceHelper.queryDataSet(orm.getAlgoKey(), orm.getEntityName(), orm.getSelectFields(),
                    orm.getFilters(), null);
            try {
                return LocalDataSet.tableOf(ds);
            } finally {
                ds.close();
            }
        }
        if (input instanceof CustomizedInput) {
            CustomizedInput custom = (CustomizedInput) input;
            List<Object[]> rows = new ArrayList<>();
            Iterator<Object[]> it = custom.createIterator();
            try {
                while (it.hasNext()) {
                    rows.add(it.next());
                }
            } finally {
                custom.close();
            }
            return new Table(custom.getRowMeta(), rows);
        }
        throw new AlgoException("stand-in: input not supported: " + input.getClass().getName());
    }

    /** The fields an input gives, without keeping its rows. */
    static RowMeta metaOf(Input input) {
        if (input instanceof OrmInput && ((OrmInput) input).getRowMeta() != null) {
            return ((OrmInput) input).getRowMeta();
        }
        if (input instanceof CustomizedInput) {
            return ((CustomizedInput) input).getRowMeta();
        }
        return read(input).meta;
    }
}
