// Stand-in for the Kingdee Cosmic platform: a string field (also a string primary key or reference id).
package kd.bos.entity.property;

public class VarcharProp extends PKFieldProp {

    public VarcharProp() {
        super(String.class, null);
    }

    public VarcharProp(boolean primaryKey) {
        this();
        setPrimaryKey(primaryKey);
    }
}
