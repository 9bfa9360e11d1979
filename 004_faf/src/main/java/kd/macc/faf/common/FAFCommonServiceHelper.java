/*
 * Builds sets of organization ids for the user of the current request, read from RequestContext.
 * One set holds the organizations the user joined plus all of their subordinates. The other holds
 * the organizations the user has permission on, or null when the user has permission on every
 * organization.
 */
package kd.macc.faf.common;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;

public class FAFCommonServiceHelper {
    private static final Log logger = LogFactory.getLog(FAFCommonServiceHelper.class);

    /**
     * 加载当前用户所属的组织及其子组织
     */
    public static Set<Long> loadSelfOrgAndSubordinate() {
        List<Long> orgsUserJoin = UserServiceHelper.getOrgsUserJoin(RequestContext.get().getCurrUserId());
        // Yields, for each joined organization, a list of subordinate ids; only the lists are used
        // and the keys are ignored.
        Map<Long, List<Long>> allSubordinateOrgMap = OrgUnitServiceHelper.getAllSubordinateOrgMap("01", orgsUserJoin, false);
        // Seeding the set with the joined ids keeps the user's own organizations in the result,
        // and the set drops duplicates where subordinate lists overlap.
        Set<Long> set = new HashSet<>(orgsUserJoin);
        for (List<Long> value : allSubordinateOrgMap.values()) {
            set.addAll(value);
        }
        logger.info("loadSelfOrgAndSubordinate => set: " + set);
        return set;
    }

    /**
     * 加载当前用户的有权限的组织，拥有全部组织权限时返回null
     */
    public static Set<Long> loadUserHasPermOrgs() {
        HasPermOrgResult permOrg = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), false);
        // Null here means the user may see every organization, so callers must read null as no
        // restriction, not as no organizations.
        if (permOrg.hasAllOrgPerm()) {
            return null;
        } else {
            List<Long> chargeOrgList = permOrg.getHasPermOrgs();
            Set<Long> hasPermOrgSet;
            // A null or empty permission list becomes an empty set, which means no organizations
            // and differs from the null returned above.
            if (CollectionUtils.isEmpty(chargeOrgList)) {
                hasPermOrgSet = new HashSet<>(0);
            } else {
                hasPermOrgSet = new HashSet<>(chargeOrgList);
            }
            return hasPermOrgSet;
        }
    }
}
