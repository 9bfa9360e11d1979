// Stand-in for the Kingdee Cosmic platform: an Algo data set grouped by fields, collecting its aggregates.
package kd.bos.standin.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

class LocalGroupbyDataSet implements GroupbyDataSet {

    private final Table table;
    private final String[] fields;
    private final List<Relations.Agg> aggs = new ArrayList<>();

    LocalGroupbyDataSet(Table table, String[] fields) {
        this.table = table;
        this.fields = fields;
    }

    private GroupbyDataSet add(Relations.Aggregate kind, String field, String alias) {
        aggs.add(new Relations.Agg(kind, field, alias == null ? field.trim() : alias));
        return this;
    }

    @Override
    public GroupbyDataSet sum(String field) {
        return add(Relations.Aggregate.SUM, field, null);
    }

    @Override
    public GroupbyDataSet sum(String field, String alias) {
        return add(Relations.Aggregate.SUM, field, alias);
    }

    @Override
    public GroupbyDataSet count() {
        return count("count");
    }

    @Override
    public GroupbyDataSet count(String alias) {
        aggs.add(new Relations.Agg(Relations.Aggregate.COUNT, null, alias));
        return this;
    }

    @Override
    public GroupbyDataSet min(String field) {
        return add(Relations.Aggregate.MIN, field, null);
    }

    @Override
    public GroupbyDataSet min(String field, String alias) {
        return add(Relations.Aggregate.MIN, field, alias);
    }

    @Override
    public GroupbyDataSet max(String field) {
        return add(Relations.Aggregate.MAX, field, null);
    }

    @Override
    public GroupbyDataSet max(String field, String alias) {
        return add(Relations.Aggregate.MAX, field, alias);
    }

    @Override
    public GroupbyDataSet avg(String field) {
        return add(Relations.Aggregate.AVG, field, null);
    }

    @Override
    public GroupbyDataSet avg(String field, String alias) {
        return add(Relations.Aggregate.AVG, field, alias);
    }

    /** The function sees the rows of each group (in their order) and collects the result rows. */
    @Override
    public DataSet reduceGroup(GroupReduceFunction function) {
        RowMeta resultMeta = function.getResultRowMeta();
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : Relations.group(table.rows, Relations.indexes(table.meta, fields)).values()) {
            List<Row> rows = new ArrayList<>(group.size());
            for (Object[] row : group) {
                rows.add(new AlgoRow(table.meta, row.clone()));
            }
            function.reduce(rows, values -> out.add(values.clone()));
        }
        return new LocalDataSet(new Table(resultMeta, out));
    }

    @Override
    public DataSet finish() {
        return new LocalDataSet(Relations.aggregate(table, fields, aggs));
    }
}
