/*
 * Base for calculations that split one query into many. A subclass's splitFilter fills a
 * thread-safe queue of filter arrays and sets the end flag. The instance is then iterated, and
 * each polled array becomes an RdbCalculateSQLInfo with the same route key, entity and fields.
 * splitFilter must run before iteration, or hasNext finds an empty queue.
 */
package kd.macc.faf.rdb;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.orm.query.QFilter;

public abstract class RdbSQLAbstractCalculateIterator extends RdbSQLInfo implements Iterator<RdbSQLInfo> {

    protected ConcurrentLinkedQueue<QFilter[]> splitFilterList = new ConcurrentLinkedQueue<>();
    /**
     * hasNext needs this flag to be true and the queue to be non-empty; isRunning reports its
     * inverse.
     */
    protected AtomicBoolean end = new AtomicBoolean(true);

    /**
     * SQL预处理
     *
     * @param routeKey
     * @param entityName
     * @param selectFields
     */
    public RdbSQLAbstractCalculateIterator(String routeKey, String entityName, String selectFields) {
        super(routeKey, entityName, selectFields, null);
    }

    public abstract void splitFilter();

    @Override
    public boolean hasNext() {
        return end.get() && !splitFilterList.isEmpty();
    }

    @Override
    public RdbSQLInfo next() {
        // poll removes the head and yields null when the queue is empty, so next returns null
        // rather than throwing NoSuchElementException.
        QFilter[] filter = splitFilterList.poll();
        if (filter == null) {
            return null;
        }
        return new RdbCalculateSQLInfo(routeKey, entityNumber, selectFields, filter);
    }

    public boolean isMultipleSQLQuery() {
        // True only with two or more queued arrays; the count shrinks as next consumes entries.
        return splitFilterList.size() > 1;
    }

    public boolean isRunning() {
        return !end.get();
    }
}
