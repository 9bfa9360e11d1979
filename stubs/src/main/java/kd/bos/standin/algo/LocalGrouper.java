// Stand-in for the Kingdee Cosmic platform: an AlgoX data flow grouped by fields, awaiting its aggregate.
package kd.bos.standin.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.Grouper;
import kd.bos.algox.RowX;

class LocalGrouper implements Grouper {

    private final LocalDataSetX source;
    private final String[] fields;

    LocalGrouper(LocalDataSetX source, String[] fields) {
        this.source = source;
        this.fields = fields == null ? new String[0] : fields;
    }

    private DataSetX aggregate(Relations.Aggregate kind, String field, String alias) {
        List<Relations.Agg> aggs = Collections.singletonList(new Relations.Agg(kind, field, alias));
        RowMeta meta = Relations.aggregate(new Table(source.getRowMeta(), Collections.emptyList()), fields, aggs).meta;
        return new LocalDataSetX(source.session, meta, run -> Relations.aggregate(source.table(run), fields, aggs));
    }

    @Override
    public DataSetX sum(String field, String alias) {
        return aggregate(Relations.Aggregate.SUM, field, alias);
    }

    /** The number of rows of each group whose field is not null. */
    @Override
    public DataSetX count(String field, String alias) {
        return aggregate(Relations.Aggregate.COUNT, field, alias);
    }

    @Override
    public DataSetX max(String field, String alias) {
        return aggregate(Relations.Aggregate.MAX, field, alias);
    }

    @Override
    public DataSetX min(String field, String alias) {
        return aggregate(Relations.Aggregate.MIN, field, alias);
    }

    @Override
    public DataSetX reduceGroup(GroupReduceFunction function) {
        RowMeta resultMeta = function.getResultRowMeta();
        return new LocalDataSetX(source.session, resultMeta, run -> {
            Table t = source.table(run);
            List<Object[]> out = new ArrayList<>();
            for (List<Object[]> group : Relations.group(t.rows, Relations.indexes(t.meta, fields)).values()) {
                function.reduce(LocalDataSetX.rowXs(group), row -> out.add(row.values().clone()));
            }
            return new Table(resultMeta, out);
        });
    }
}
