/*
 * Closes OLAP connections, readers, writers and any Closeable in one varargs call, sending each
 * argument to a typed private overload chosen by instanceof. Failures while closing a reader,
 * writer or Closeable are logged and swallowed, so the remaining elements are still closed.
 * Connection close is not wrapped in a try block, so its exceptions propagate. Null entries are
 * skipped, and any other type raises KDBizException.
 */
package kd.macc.faf.datasync.olap.util;

import java.io.Closeable;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;

/**
 * 可用于: OlapConnection, OlapDataReader, OlapDataWriter, Closeable
 * 推荐使用ShrekOlapUtils.close方法，close可能引发的异常已捕获并记录日志，无需再使用异常处理
 *
 */
public class ShrekOlapUtils {


    public static final Log log = LogFactory.getLog(ShrekOlapUtils.class);

    /**
     * 关闭目标
     * @param elements 可用于: OlapConnection, OlapDataReader, OlapDataWriter, Closeable
     */
    public static void close(Object... elements) {
        // A lone null argument arrives as a null array and is ignored; null entries inside the
        // array fall through every branch without error.
        if (elements == null) {
            return;
        }

        for (Object element : elements) {
            // The OLAP types are tested before Closeable, so if one of them also implements
            // Closeable its specific overload still wins.
            if (element instanceof OlapConnection) {
                close((OlapConnection) element);
            } else if (element instanceof OlapDataReader) {
                close((OlapDataReader) element);
            } else if (element instanceof OlapDataWriter) {
                close((OlapDataWriter) element);
            } else if (element instanceof Closeable) {
                close((Closeable) element);
            } else if (element != null) {
                throw new KDBizException("unsupported element");
            }
        }
    }

    private static void close(OlapConnection conn) {
        // Only a connection that is not yet closed gets Close, so closing the same connection
        // twice does nothing the second time.
        if (conn != null && !conn.isClosed()) {
            conn.Close();
        }
    }

    private static void close(OlapDataReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception ex) {
                log.error("close olapDataReader error: ", ex);
            }
        }
    }

    private static void close(OlapDataWriter writer) {
        if (writer != null) {
            try {
                writer.close();
            } catch (Exception ex) {
                log.error("close olapDataWriter error: ", ex);
            }
        }
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ex) {
                log.error("close closeable error: ", ex);
            }
        }
    }
}
