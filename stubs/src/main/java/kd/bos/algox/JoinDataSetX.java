// Stand-in for the Kingdee Cosmic platform: an AlgoX join of two data flows, keyed by on(...), merged by withFunc(...).
package kd.bos.algox;

public interface JoinDataSetX extends DataSetX {

    JoinDataSetX on(String leftField, String rightField);

    JoinDataSetX withFunc(JoinFunction function);
}
