/*
 * Builds a filter matching rows whose perm_user list holds the user or, when the user has roles,
 * whose perm_role list holds any of them.
 */
package kd.macc.faf.helper;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ReportPublishDataHelper {

    public static QFilter getPermQFilterByUserId(Long userId) {
        Set<String> rolesOfUser = PermissionServiceHelper.getRolesByUser(userId);
        QFilter filter = new QFilter("perm_user.fbasedataid.id", "=", userId);
        if (!CollectionUtils.isEmpty(rolesOfUser)) {
            filter.or(new QFilter("perm_role.fbasedataid.id", "in", rolesOfUser));
        }
        return filter;
    }
}
