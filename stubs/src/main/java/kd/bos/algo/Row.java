// Stand-in for the Kingdee Cosmic platform: one row of an Algo DataSet.
package kd.bos.algo;

public interface Row {

    Object get(int index);

    Object get(String field);
}
