// Stand-in for the Kingdee Cosmic platform: one transaction scope (closed by try-with-resources); marking rollback marks the whole transaction.
package kd.bos.db.tx;

import java.util.Deque;

public class TXHandle implements AutoCloseable {

    /** The shared state of the scopes of one transaction. */
    static class Transaction {
        private boolean rollback;
    }

    private final Transaction transaction;
    private final Deque<TXHandle> open;
    /** Set by commit(); the database step ends the transaction on it. */
    boolean committed;

    TXHandle(Transaction transaction, Deque<TXHandle> open) {
        this.transaction = transaction;
        this.open = open;
    }

    Transaction getTransaction() {
        return transaction;
    }

    public void markRollback() {
        transaction.rollback = true;
    }

    public boolean isRollback() {
        return transaction.rollback;
    }

    public void commit() {
        committed = true;
    }

    @Override
    public void close() {
        open.remove(this);
    }
}
