// Stand-in for the Kingdee Cosmic platform: user look-ups (bos_user rows).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** The orgs (departments) of the user's entry rows. */
    public static List<Long> getOrgsUserJoin(long userId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "entryentity.dpt",
                new QFilter[] {new QFilter("id", "=", userId)}, "entryentity.seq")) {
            long org = row.getLong("entryentity.dpt");
            if (org != 0L && !orgs.contains(org)) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
