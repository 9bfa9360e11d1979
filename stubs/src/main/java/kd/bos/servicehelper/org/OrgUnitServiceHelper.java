// Stand-in for the Kingdee Cosmic platform: org structure look-ups (one structure: bos_org's parent field).
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class OrgUnitServiceHelper {

    private OrgUnitServiceHelper() {
    }

    /** The org without a parent (the lowest id when there are several). */
    public static long getRootOrgId() {
        QFilter noParent = new QFilter("parent", "=", 0L).or(new QFilter("parent", "is null", null));
        List<Object> roots = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[] {noParent}, "id", 1);
        if (roots.isEmpty()) {
            throw new KDBizException("There is no root org: no bos_org row without a parent.");
        }
        return ((Number) roots.get(0)).longValue();
    }

    /** Each org's subordinates at every level below it (and itself first when includeSelf); the view type is not told apart. */
    public static Map<Long, List<Long>> getAllSubordinateOrgMap(String viewType, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id, parent", null, "id")) {
            children.computeIfAbsent(org.getLong("parent"), parent -> new ArrayList<>()).add(org.getLong("id"));
        }
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            List<Long> subordinates = new ArrayList<>();
            if (includeSelf) {
                subordinates.add(orgId);
            }
            Deque<Long> pending = new ArrayDeque<>(children.getOrDefault(orgId, new ArrayList<>()));
            while (!pending.isEmpty()) {
                Long child = pending.poll();
                if (!subordinates.contains(child) && !child.equals(orgId)) {
                    subordinates.add(child);
                    pending.addAll(children.getOrDefault(child, new ArrayList<>()));
                }
            }
            result.put(orgId, subordinates);
        }
        return result;
    }
}
