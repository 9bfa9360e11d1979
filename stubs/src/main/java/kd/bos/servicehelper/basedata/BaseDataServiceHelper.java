// Stand-in for the Kingdee Cosmic platform: the base data an organization may use (control strategies).
package kd.bos.servicehelper.basedata;

import java.util.LinkedHashSet;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.orm.Orm;

/** The stand-in has no control strategies: every organization may use every base data of an entity. */
public class BaseDataServiceHelper {

    /** "id in (the ids of the entity's data)"; the value is a Set. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return getBaseDataIdInFilter(entityName, orgId);
    }

    public static QFilter getBaseDataIdInFilter(String entityName, Long orgId) {
        return new QFilter("id", QCP.in, new LinkedHashSet<>(Orm.primaryKeys(entityName, null, null, -1)));
    }

    public static DynamicObjectCollection queryBaseData(String entityName, Long orgId, QFilter filter, String selectFields) {
        return Orm.query(entityName, selectFields, filter == null ? null : new QFilter[] {filter}, null, -1);
    }
}
