// Stand-in for the Kingdee Cosmic platform: reads the rows a cube's select returned.
package kd.bos.standin.olap;

import java.util.List;

import kd.bos.olap.dataSources.OlapDataReader;

public final class CubeReader implements OlapDataReader {

    private final List<Object[]> rows;
    private final int fieldCount;
    private int current = -1;

    public CubeReader(List<Object[]> rows, int fieldCount) {
        this.rows = rows;
        this.fieldCount = fieldCount;
    }

    @Override
    public boolean next() {
        if (current < rows.size()) {
            current++;
        }
        return current < rows.size();
    }

    @Override
    public int getFieldCount() {
        return fieldCount;
    }

    @Override
    public void getValues(Object[] values) {
        if (current < 0 || current >= rows.size()) {
            throw new IllegalStateException("OLAP: the reader is not on a row");
        }
        System.arraycopy(rows.get(current), 0, values, 0, Math.min(values.length, fieldCount));
    }

    @Override
    public void close() {
        current = rows.size();
    }
}
