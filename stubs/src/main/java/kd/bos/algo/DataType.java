// Stand-in for the Kingdee Cosmic platform: the type of an Algo field, with its Java class.
package kd.bos.algo;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.TimestampType;

public class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", BigDecimal.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DateType();
    public static final DataType TimestampType = new TimestampType();

    private final String name;
    private final Class<?> javaType;

    protected DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DataType && ((DataType) obj).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
