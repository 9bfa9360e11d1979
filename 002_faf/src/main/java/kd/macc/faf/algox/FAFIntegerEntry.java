/*
 * Holds an immutable pair of int values that is fixed at construction and serializable; toString
 * prints the pair as key=value, so key 3 with value 7 prints as 3=7.
 */
package kd.macc.faf.algox;

import java.io.Serializable;

/**
 * 整型键值对，如：计算字段下标 -> 关联字段下标
 */
public class FAFIntegerEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int key;

    private final int value;

    public FAFIntegerEntry(int key, int value) {
        this.key = key;
        this.value = value;
    }

    public int getKey() {
        return key;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
