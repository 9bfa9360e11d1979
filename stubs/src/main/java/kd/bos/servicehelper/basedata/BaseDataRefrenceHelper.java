// Stand-in for the Kingdee Cosmic platform: finds the data that refer to a base data.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.basedataref.BaseDataRefenceKey;

public class BaseDataRefrenceHelper {

    private static UnsupportedOperationException noOrm() {
        return new UnsupportedOperationException("stand-in: base-data references need the H2 database and the metadata registry");
    }

    public static boolean isRefrenced(String entityName, Object pk) {
        throw noOrm();
    }

    public static List<BaseDataRefenceKey> getAllRefs(String entityName, Object pk) {
        throw noOrm();
    }
}
