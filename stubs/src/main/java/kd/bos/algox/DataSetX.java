// Stand-in for the Kingdee Cosmic platform: a step of an AlgoX job's data flow.
package kd.bos.algox;

import kd.bos.algo.Field;
import kd.bos.algo.Output;
import kd.bos.algo.RowMeta;

public interface DataSetX {

    RowMeta getRowMeta();

    DataSetX map(MapFunction function);

    DataSetX filter(String condition);

    DataSetX select(String[] fields);

    DataSetX addFields(Field[] fields, Object[] values);

    DataSetX removeFields(String[] fields);

    Grouper groupBy(String[] fields);

    JoinDataSetX join(DataSetX right);

    JoinDataSetX leftJoin(DataSetX right);

    JoinDataSetX fullJoin(DataSetX right);

    CoGroupDataSetX coGroup(DataSetX right, CoGroupFunction function);

    DataSetX union(DataSetX other);

    void output(Output output);
}
