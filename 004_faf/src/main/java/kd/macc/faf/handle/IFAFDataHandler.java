/*
 * Generic callback that turns an RdbSQLInfo into a result of type T.
 */
package kd.macc.faf.handle;

import kd.macc.faf.rdb.RdbSQLInfo;

/**
 * @param <T> 返回结果
 */
public interface IFAFDataHandler<T> {

    T handle(RdbSQLInfo sqlInfo);
}
