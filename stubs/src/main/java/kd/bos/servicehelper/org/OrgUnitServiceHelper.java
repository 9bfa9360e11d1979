// Stand-in for the Kingdee Cosmic platform: org structure look-ups.
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.Map;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    public static long getRootOrgId() {
        throw new UnsupportedOperationException("stand-in: root org (needs the database)");
    }

    public static Map<Long, List<Long>> getAllSubordinateOrgMap(String viewType, List<Long> orgIds, boolean includeSelf) {
        throw new UnsupportedOperationException("stand-in: subordinate orgs (needs the database)");
    }
}
