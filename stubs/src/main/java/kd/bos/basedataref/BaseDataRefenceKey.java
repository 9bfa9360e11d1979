// Stand-in for the Kingdee Cosmic platform: one place that refers to a base data (entity, table, field).
package kd.bos.basedataref;

public class BaseDataRefenceKey {

    private final String refEntityKey;
    private final String refTableName;
    private final String refFieldKey;

    public BaseDataRefenceKey(String refEntityKey, String refTableName, String refFieldKey) {
        this.refEntityKey = refEntityKey;
        this.refTableName = refTableName;
        this.refFieldKey = refFieldKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefTableName() {
        return refTableName;
    }

    public String getRefFieldKey() {
        return refFieldKey;
    }
}
