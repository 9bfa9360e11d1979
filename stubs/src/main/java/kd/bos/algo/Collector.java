// Stand-in for the Kingdee Cosmic platform: receives the values of the rows an Algo function emits.
package kd.bos.algo;

public interface Collector {

    void collect(Object[] values);
}
