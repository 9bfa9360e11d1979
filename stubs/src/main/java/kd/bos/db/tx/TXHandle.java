// Stand-in for the Kingdee Cosmic platform: one transaction scope (closed by try-with-resources); marking rollback marks the whole transaction.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Deque;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.standin.db.H2;

public class TXHandle implements AutoCloseable {

    /** The shared state of the scopes of one transaction. */
    static class Transaction {
        private boolean rollback;
    }

    private final Transaction transaction;
    private final Deque<TXHandle> open;
    private boolean closed;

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

    /** The work is committed when the outermost scope closes (unless some scope marked rollback). */
    public void commit() {
    }

    /** Closing the outermost scope ends the transaction: commit, or rollback when marked. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        open.remove(this);
        if (!open.isEmpty()) {
            return;
        }
        Connection connection = H2.connection();
        try {
            if (transaction.rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, e.getMessage());
            }
        }
    }
}
