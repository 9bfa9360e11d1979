// Stand-in for the Kingdee Cosmic platform: an AlgoX co-group of two data flows through a function, keyed by on(...).
package kd.bos.algox;

public interface CoGroupDataSetX extends DataSetX {

    CoGroupDataSetX on(String leftField, String rightField);
}
