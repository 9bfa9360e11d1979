// Stand-in for the Kingdee Cosmic platform: opens transaction scopes; a "required" scope joins the thread's open transaction or starts one.
package kd.bos.db.tx;

import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.standin.db.H2;

/** The outermost scope turns off auto-commit on the thread's H2 connection; closing it commits, or rolls back when marked. */
public class TX {

    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle required(String name) {
        Deque<TXHandle> open = OPEN.get();
        TXHandle outer = open.peek();
        if (outer == null) {
            try {
                H2.connection().setAutoCommit(false);
            } catch (SQLException e) {
                throw new KDException(e, BosErrorCode.sQL, e.getMessage());
            }
        }
        TXHandle handle = new TXHandle(outer == null ? new TXHandle.Transaction() : outer.getTransaction(), open);
        open.push(handle);
        return handle;
    }

    /** The innermost open scope of this thread, or null. */
    public static TXHandle current() {
        return OPEN.get().peek();
    }
}
