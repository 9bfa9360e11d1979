// Stand-in for the Kingdee Cosmic platform: receives the rows an AlgoX function emits.
package kd.bos.algox;

public interface Collector {

    void collect(RowX row);
}
