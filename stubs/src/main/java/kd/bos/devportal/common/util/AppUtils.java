// Stand-in for the Kingdee Cosmic platform: developer-portal helpers (operation log of design actions).
package kd.bos.devportal.common.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AppUtils {

    private static final Log LOG = LogFactory.getLog(AppUtils.class);

    /** Writes an operation-log line for a design action on an entity. */
    public static void addLog(String entityNumber, String operationName, String description) {
        LOG.info("[oplog] " + entityNumber + " " + operationName + ": " + description);
    }
}
