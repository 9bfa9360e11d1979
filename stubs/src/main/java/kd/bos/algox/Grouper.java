// Stand-in for the Kingdee Cosmic platform: an AlgoX data flow grouped by fields, awaiting its aggregate.
package kd.bos.algox;

public interface Grouper {

    DataSetX sum(String field, String alias);

    DataSetX count(String field, String alias);

    DataSetX max(String field, String alias);

    DataSetX min(String field, String alias);

    DataSetX reduceGroup(GroupReduceFunction function);
}
