// Stand-in for the Kingdee Cosmic platform: field types of Qing analysis metadata.
package kd.bos.entity.qing;

public enum QingFieldType {
    String(1),
    Number(2),
    Int(3),
    Date(4),
    Boolean(5);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
