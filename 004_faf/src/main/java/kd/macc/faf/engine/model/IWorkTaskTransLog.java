/*
 * Identifies a task's transaction log and exposes its lock key, lock requirement and distributed
 * lock.
 */
package kd.macc.faf.engine.model;

import java.io.Serializable;

import kd.bos.dlock.DLock;

public interface IWorkTaskTransLog<T> extends Serializable {

    T getId();

    String getLockKey();

    boolean isNeedRequestLock();

    DLock getDlock();

    void setDlock(DLock dlock);

}
