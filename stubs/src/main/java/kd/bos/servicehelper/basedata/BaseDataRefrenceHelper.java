// Stand-in for the Kingdee Cosmic platform: finds the data that refer to a base data.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.standin.orm.Orm;

/** Searches the base-data and multi-select base-data fields of every registered entity (heads and entries) that point at the entity. */
public class BaseDataRefrenceHelper {

    public static boolean isRefrenced(String entityName, Object pk) {
        return !Orm.references(entityName, pk).isEmpty();
    }

    public static List<BaseDataRefenceKey> getAllRefs(String entityName, Object pk) {
        return Orm.references(entityName, pk);
    }
}
