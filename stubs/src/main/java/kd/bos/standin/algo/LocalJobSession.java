// Stand-in for the Kingdee Cosmic platform: an AlgoX job session run in this JVM: inputs, the flow's outputs, its commit.
package kd.bos.standin.algo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.Input;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetCacheOutput;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.standin.db.H2;

/**
 * A commit runs the outputs given since the last commit, reading the inputs then (as the real job
 * does on its cluster), in a worker thread with its own H2 connection: commit waits for it up to
 * the timeout, asyncCommit queues it (see {@link AlgoXJobs}).
 */
public class LocalJobSession implements JobSession {

    private final String name;
    private final List<Object[]> outputs = new ArrayList<>();

    public LocalJobSession(String name) {
        this.name = name;
    }

    /** The tables of one commit's run, each step computed once. */
    static final class Run {
        private final Map<LocalDataSetX, Table> tables = new IdentityHashMap<>();

        Table table(LocalDataSetX node) {
            Table t = tables.get(node);
            if (t == null) {
                t = node.compute(this);
                tables.put(node, t);
            }
            return t;
        }
    }

    @Override
    public DataSetX fromInput(Input... inputs) {
        if (inputs == null || inputs.length == 0) {
            throw new AlgoException("no input given to the job " + name);
        }
        RowMeta meta = DataSets.metaOf(inputs[0]);
        return new LocalDataSetX(this, meta, run -> DataSets.read(inputs));
    }

    synchronized void addOutput(LocalDataSetX node, Output output) {
        outputs.add(new Object[] {node, output});
    }

    private synchronized List<Object[]> takeOutputs() {
        List<Object[]> taken = new ArrayList<>(outputs);
        outputs.clear();
        return taken;
    }

    @Override
    public void commit(long timeout, TimeUnit unit) {
        List<Object[]> jobs = takeOutputs();
        AlgoXJobs.runAndWait(name, () -> run(jobs), timeout, unit);
    }

    @Override
    public void asyncCommit(long timeout, TimeUnit unit, AlgoXCallBack callBack) {
        List<Object[]> jobs = takeOutputs();
        AlgoXJobs.submit(name, () -> run(jobs), callBack);
    }

    private static void run(List<Object[]> jobs) {
        Run run = new Run();
        for (Object[] job : jobs) {
            Table t = ((LocalDataSetX) job[0]).table(run);
            Output output = (Output) job[1];
            if (output instanceof DbOutput) {
                write((DbOutput) output, t);
            } else if (output instanceof DataSetCacheOutput) {
                DataSetCacheOutput cacheOutput = (DataSetCacheOutput) output;
                RowMeta meta = cacheOutput.getRowMeta() != null
                        && cacheOutput.getRowMeta().getFieldCount() == t.meta.getFieldCount()
                        ? cacheOutput.getRowMeta() : t.meta;
                DataSetCache.put(cacheOutput.getId(), new Table(meta, t.rows), cacheOutput.getCacheHint());
            } else {
                throw new AlgoException("stand-in: output not supported: " + output.getClass().getName());
            }
        }
    }

    /** Runs the output's statement once per row, the row's values (by position) as its parameters. */
    private static void write(DbOutput output, Table t) {
        Connection conn = H2.connection();
        try (PreparedStatement ps = conn.prepareStatement(output.getSql())) {
            int count = ps.getParameterMetaData().getParameterCount();
            SqlEval.batch(ps, t.rows, (r, row) -> {
                if (row.length < count) {
                    throw new AlgoException("row " + java.util.Arrays.toString(row) + " has fewer values than the "
                            + count + " parameters of " + output.getSql());
                }
                for (int i = 0; i < count; i++) {
                    ps.setObject(i + 1, SqlEval.jdbcValue(row[i]));
                }
            });
        } catch (SQLException e) {
            throw new AlgoException("stand-in: DbOutput failed: " + output.getSql() + ": " + e.getMessage());
        }
    }
}
