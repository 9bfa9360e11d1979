// Stand-in for the Kingdee Cosmic platform: user look-ups.
package kd.bos.servicehelper.user;

import java.util.List;

public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static List<Long> getOrgsUserJoin(long userId) {
        throw new UnsupportedOperationException("stand-in: orgs a user belongs to (needs the database)");
    }
}
