// Stand-in for the Kingdee Cosmic platform: a named, typed field of an Algo RowMeta.
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private DataType dataType;
    private final boolean nullable;

    public Field(String name, DataType dataType) {
        this(name, dataType, true);
    }

    public Field(String name, DataType dataType, boolean nullable) {
        this.name = name;
        this.dataType = dataType;
        this.nullable = nullable;
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public boolean isNullable() {
        return nullable;
    }

    public Field copy() {
        return new Field(name, dataType, nullable);
    }

    @Override
    public String toString() {
        return name + ":" + dataType;
    }
}
