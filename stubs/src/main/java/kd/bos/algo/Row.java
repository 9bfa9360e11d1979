// Stand-in for the Kingdee Cosmic platform: one row of an Algo DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.standin.algo.RowValues;

public interface Row {

    Object get(int index);

    Object get(String field);

    default String getString(int index) {
        return RowValues.toStringValue(get(index));
    }

    default String getString(String field) {
        return RowValues.toStringValue(get(field));
    }

    default Long getLong(int index) {
        return RowValues.toLong(get(index));
    }

    default Long getLong(String field) {
        return RowValues.toLong(get(field));
    }

    default Integer getInteger(int index) {
        return RowValues.toInteger(get(index));
    }

    default Integer getInteger(String field) {
        return RowValues.toInteger(get(field));
    }

    default BigDecimal getBigDecimal(int index) {
        return RowValues.toBigDecimal(get(index));
    }

    default BigDecimal getBigDecimal(String field) {
        return RowValues.toBigDecimal(get(field));
    }

    default Boolean getBoolean(int index) {
        return RowValues.toBoolean(get(index));
    }

    default Boolean getBoolean(String field) {
        return RowValues.toBoolean(get(field));
    }

    default Date getDate(int index) {
        return RowValues.toDate(get(index));
    }

    default Date getDate(String field) {
        return RowValues.toDate(get(field));
    }
}
