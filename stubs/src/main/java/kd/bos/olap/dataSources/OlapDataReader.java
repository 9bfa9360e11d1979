// Stand-in for the Kingdee Cosmic platform: reads the rows an OLAP select returns (measures, then dimension members).
package kd.bos.olap.dataSources;

public interface OlapDataReader extends AutoCloseable {

    /** Moves to the next row; false when there is none. */
    boolean next();

    int getFieldCount();

    /** Copies the current row's values into the buffer. */
    void getValues(Object[] values);

    @Override
    void close();
}
