// Stand-in for the Kingdee Cosmic platform: builds an Algo DataSet row by row.
package kd.bos.algo;

public interface DataSetBuilder {

    DataSet build();
}
