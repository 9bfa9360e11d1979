// Stand-in for the Kingdee Cosmic platform: permission checks. The run's user (id 1) is an administrator holding every permission.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;

public final class PermissionServiceHelper {

    private static final long ADMINISTRATOR = 1L;

    private PermissionServiceHelper() {
    }

    private static UnsupportedOperationException otherUser(long userId) {
        return new UnsupportedOperationException("stand-in: permissions of user " + userId + " (only the administrator, user 1, exists)");
    }

    public static boolean isSuperUser(long userId) {
        return userId == ADMINISTRATOR;
    }

    /**
     * For user 1 this is always true, without looking at the app, entity or permission item. Any
     * other user throws instead of being checked against real role grants.
     */
    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        if (userId == ADMINISTRATOR) {
            return true;
        }
        throw otherUser(userId);
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeDisabled) {
        if (userId == ADMINISTRATOR) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        throw otherUser(userId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entityNumber, String permItemId) {
        if (userId == ADMINISTRATOR) {
            return new HasPermOrgResult(true, new ArrayList<>());
        }
        throw otherUser(userId);
    }

    public static Set<String> getRolesByUser(long userId) {
        throw new UnsupportedOperationException("stand-in: roles of a user (needs the database)");
    }
}
