// Stand-in for the Kingdee Cosmic platform: a step of an AlgoX data flow, computed in this JVM when its job commits.
package kd.bos.standin.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.CoGroupFunction;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * A node of the flow: its fields are known when it is defined (the relational steps learn them by
 * running on no rows), its rows are computed once per commit. Functions get copies of the rows, so
 * a step read by several others is never changed by them.
 */
public class LocalDataSetX implements DataSetX {

    final LocalJobSession session;
    private final RowMeta rowMeta;
    private final Function<LocalJobSession.Run, Table> body;

    LocalDataSetX(LocalJobSession session, RowMeta rowMeta, Function<LocalJobSession.Run, Table> body) {
        this.session = session;
        this.rowMeta = rowMeta;
        this.body = body;
    }

    Table compute(LocalJobSession.Run run) {
        return body.apply(run);
    }

    final Table table(LocalJobSession.Run run) {
        return run.table(this);
    }

    private DataSetX derive(Function<Table, Table> step) {
        RowMeta meta = step.apply(new Table(getRowMeta(), Collections.emptyList())).meta;
        return new LocalDataSetX(session, meta, run -> step.apply(table(run)));
    }

    static LocalDataSetX local(DataSetX dataSetX) {
        if (!(dataSetX instanceof LocalDataSetX)) {
            throw new IllegalArgumentException("not a DataSetX of the stand-in: " + dataSetX);
        }
        return (LocalDataSetX) dataSetX;
    }

    static List<RowX> rowXs(List<Object[]> rows) {
        List<RowX> out = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            out.add(new RowX(row.clone()));
        }
        return out;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSetX map(MapFunction function) {
        if (function.getSourceRowMeta() == null) {
            function.setSourceRowMeta(getRowMeta());
        }
        RowMeta resultMeta = function.getResultRowMeta();
        return new LocalDataSetX(session, resultMeta, run -> {
            List<Object[]> out = new ArrayList<>();
            for (Object[] row : table(run).rows) {
                RowX result = function.map(new RowX(row.clone()));
                if (result != null) {
                    out.add(result.values().clone());
                }
            }
            return new Table(resultMeta, out);
        });
    }

    @Override
    public DataSetX filter(String condition) {
        return derive(t -> Relations.filter(t, condition));
    }

    @Override
    public DataSetX select(String[] fields) {
        return derive(t -> Relations.select(t, fields));
    }

    @Override
    public DataSetX addFields(Field[] fields, Object[] values) {
        return derive(t -> Relations.addConstants(t, fields, values));
    }

    @Override
    public DataSetX removeFields(String[] fields) {
        return derive(t -> Relations.removeFields(t, fields));
    }

    @Override
    public Grouper groupBy(String[] fields) {
        return new LocalGrouper(this, fields);
    }

    @Override
    public JoinDataSetX join(DataSetX right) {
        return new LocalJoinDataSetX(this, local(right), false, false);
    }

    @Override
    public JoinDataSetX leftJoin(DataSetX right) {
        return new LocalJoinDataSetX(this, local(right), true, false);
    }

    @Override
    public JoinDataSetX fullJoin(DataSetX right) {
        return new LocalJoinDataSetX(this, local(right), true, true);
    }

    @Override
    public CoGroupDataSetX coGroup(DataSetX right, CoGroupFunction function) {
        return new LocalCoGroupDataSetX(this, local(right), function);
    }

    @Override
    public DataSetX union(DataSetX other) {
        LocalDataSetX second = local(other);
        return new LocalDataSetX(session, getRowMeta(),
                run -> Relations.union(table(run), Collections.singletonList(second.table(run))));
    }

    @Override
    public void output(Output output) {
        session.addOutput(this, output);
    }
}
