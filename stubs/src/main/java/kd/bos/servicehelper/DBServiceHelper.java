// Stand-in for the Kingdee Cosmic platform: database services of the platform: ids.
package kd.bos.servicehelper;

import kd.bos.id.IDService;

public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        return IDService.get().genLongIds(count);
    }
}
