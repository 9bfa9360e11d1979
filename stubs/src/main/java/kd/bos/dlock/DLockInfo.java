// Stand-in for the Kingdee Cosmic platform: who holds a named lock.
package kd.bos.dlock;

public class DLockInfo {

    private final String key;
    private final String desc;

    public DLockInfo(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    public String getDesc() {
        return desc;
    }
}
