package kd.macc.faf.datasync.olap.dao;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.function.Consumer;

import kd.bos.olap.dataSources.OlapConnection;
import kd.macc.faf.datasync.olap.util.ShrekOlapUtils;

/**
 * Adapts the platform OLAP reader to an Iterator of value arrays, and owns both the reader and its
 * connection.
 */
public class OlapDataReader implements AutoCloseable, Iterator<Object[]>, Serializable{

    private static final long serialVersionUID = -5299158378349842133L;

    private boolean excludeStr = false;
    /**
     * The connection
     */
    private OlapConnection conn = null;
    /**
     * The data reader
     */
    protected kd.bos.olap.dataSources.OlapDataReader reader = null;

    /**
     * The constructor
     *
     * @param conn          The database connection
     * @param reader        The multidimensional database data reader
     * @param excludeStr    Whether a non-numeric first value is replaced with zero
     */
    public OlapDataReader(OlapConnection conn, kd.bos.olap.dataSources.OlapDataReader reader, boolean excludeStr) {

        this.conn = conn;
        this.excludeStr = excludeStr;
        this.reader = reader;

    }

    public OlapDataReader(OlapConnection conn, kd.bos.olap.dataSources.OlapDataReader reader) {

        // Non-numeric first values are replaced with zero by default.
        this(conn, reader,true);
    }

    /**
     * Release resources
     */
    @Override
    public void close() {

        // Close the data reader
        ShrekOlapUtils.close(reader);

        // Close the data connection
        ShrekOlapUtils.close(conn);
    }

    /**
     * Each call advances the underlying reader, so call it exactly once before each next(). A
     * second call skips a row.
     */
    @Override
    public boolean hasNext() {

        if (reader != null) {
            return reader.next();
        }
        return false;
    }

    @Override
    public Object[] next() {

        if (reader != null) {
            Object[] values = new Object[reader.getFieldCount()];
            reader.getValues(values);
            // Only the first column is checked. A null stays null, and a non-number such as "abc"
            // becomes BigDecimal.ZERO.
            if(excludeStr && values[0] != null && (!(values[0] instanceof Number))){
                values[0] = BigDecimal.ZERO;
            }
            return values;
        }
        return null;
    }

    @Override
    public void forEachRemaining(Consumer action) {

        throw new UnsupportedOperationException("forEachRemaining");
    }
}
