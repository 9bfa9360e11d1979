// Stand-in for the Kingdee Cosmic platform: a source of rows for an Algo DataSet or AlgoX DataSetX.
package kd.bos.algo;

public interface Input {
}
