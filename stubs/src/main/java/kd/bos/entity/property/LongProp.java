// Stand-in for the Kingdee Cosmic platform: a long integer field (ids, counters).
package kd.bos.entity.property;

public class LongProp extends PKFieldProp {

    public LongProp() {
        super(Long.class, 0L);
    }

    public LongProp(boolean primaryKey) {
        this();
        setPrimaryKey(primaryKey);
    }
}
