// Stand-in for the Kingdee Cosmic platform: the base data an organization may use (control strategies).
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    private static UnsupportedOperationException noOrm() {
        return new UnsupportedOperationException("stand-in: base-data control needs the H2 database and the metadata registry");
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        throw noOrm();
    }

    public static QFilter getBaseDataIdInFilter(String entityName, Long orgId) {
        throw noOrm();
    }

    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String selectFields) {
        throw noOrm();
    }
}
