// Stand-in for the Kingdee Cosmic platform: a mutable row of values of an AlgoX DataSetX.
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.standin.algo.RowValues;

public class RowX implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return RowValues.toStringValue(values[index]);
    }

    public Long getLong(int index) {
        return RowValues.toLong(values[index]);
    }

    public Integer getInteger(int index) {
        return RowValues.toInteger(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return RowValues.toBigDecimal(values[index]);
    }

    public int size() {
        return values.length;
    }

    public Object[] values() {
        return values;
    }

    public void setValues(Object[] values) {
        this.values = values;
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
