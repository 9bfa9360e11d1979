// Stand-in for the Kingdee Cosmic platform: deletes entities (with their entries) through the ORM.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    private static UnsupportedOperationException noOrm() {
        return new UnsupportedOperationException("stand-in: ORM delete needs the H2 database and the metadata registry");
    }

    public static int delete(String entityName, QFilter[] filters) {
        throw noOrm();
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        throw noOrm();
    }
}
