package kd.macc.faf.helper;

import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;

public class DLockHelper {
    /**
     * 获取key
     *
     * @param modelId
     */
    public static String getKey(Long modelId) {
        // For example, modelId 5 gives "fi/pa/5". This is the same key as getKey("5"), so those
        // calls share one lock.
        return String.format("fi/pa/%s", modelId);
    }

    /**
     * 获取key
     *
     * @param modelId
     * @param orgId
     * @param periodId
     */
    public static String getKey(Long modelId, Long orgId, Long periodId) {
        // For example, (1, 2, 3) gives "fi/pa/1_2_3". A null argument prints as "null" and still
        // produces a usable key.
        return String.format("fi/pa/%s_%s_%s", modelId, orgId, periodId);
    }

    /**
     * 获取key
     *
     * @param entityNumber
     */
    public static String getKey(String entityNumber) {
        // Shares the "fi/pa/" namespace with getKey(Long), so an entity number that reads like a
        // model id yields the same key.
        return String.format("fi/pa/%s", entityNumber);
    }

    /**
     * 构建一个业务锁
     *
     * @param key：锁的key
     * @param desc：锁的描述
     */
    public static DLock create(String key, String desc) {
        return DLock.create(key, desc);
    }

    /**
     * 构建一个重入锁
     *
     * @param key：锁的key
     * @param desc：锁的描述
     */
    public static DLock createReentrant(String key, String desc) {
        return DLock.createReentrant(key, desc);
    }

    public static String getDLockInfoMsg(String key) {
        // Returns null when no lock information exists for the key. Callers must handle that case.
        DLockInfo lockInfo = DLock.getLockInfo(key);
        if (lockInfo != null) {
            return String.format("DLockInfo key:%s, desc:%s", lockInfo.getKey(), lockInfo.getDesc());
        }
        return null;
    }

    /**
     * create
     *
     * @param modelId
     * @param orgId
     * @param periodId
     */
    public static DLock create(Long modelId, Long orgId, Long periodId) {
        return DLock.create(getKey(modelId, orgId, periodId));
    }

    /**
     * create
     *
     * @param modelId
     * @param orgId
     * @param periodId
     * @param desc
     */
    public static DLock create(Long modelId, Long orgId, Long periodId, String desc) {
        return DLock.create(getKey(modelId, orgId, periodId), desc);
    }

    /**
     * 默认的业务锁
     *
     * @param entityNumber
     */
    public static DLock create(String entityNumber) {
        return DLock.create(getKey(entityNumber));
    }

    /**
     * 默认的重入锁
     *
     * @param entityNumber
     */
    public static DLock createReentrant(String entityNumber) {
        return DLock.createReentrant(getKey(entityNumber));
    }

    /**
     * createReentrant
     *
     * @param modelId
     * @param orgId
     * @param periodId
     */
    public static DLock createReentrant(Long modelId, Long orgId, Long periodId) {
        return DLock.createReentrant(getKey(modelId, orgId, periodId));
    }

    /**
     * createReentrant
     *
     * @param modelId
     * @param orgId
     * @param periodId
     * @param desc
     */
    public static DLock createReentrant(Long modelId, Long orgId, Long periodId, String desc) {
        return DLock.createReentrant(getKey(modelId, orgId, periodId), desc);
    }
}
