// Stand-in for the Kingdee Cosmic platform: a DataSet grouped by fields, awaiting its aggregates.
package kd.bos.algo;

public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    GroupbyDataSet min(String field);

    GroupbyDataSet min(String field, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet max(String field, String alias);

    GroupbyDataSet avg(String field);

    GroupbyDataSet avg(String field, String alias);

    DataSet reduceGroup(GroupReduceFunction function);

    DataSet finish();
}
