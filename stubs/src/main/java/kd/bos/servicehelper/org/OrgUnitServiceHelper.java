// Stand-in for the platform: org tree look-ups on the stored org structure (bos_org_structure: view, org, parent, enable).
package kd.bos.servicehelper.org;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /**
     * All orgs below the given ones in the view's tree, the given ones first when includeSelf;
     * with onlyEnable a disabled node and its subtree are left out.
     */
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf,
        boolean onlyEnable) {
        Map<Long, List<Long>> children = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent,enable",
            new QFilter[] {new QFilter("view", "=", viewNumber)})) {
            if (onlyEnable && !row.getBoolean("enable")) {
                continue;
            }
            children.computeIfAbsent(row.getLong("parent"), k -> new ArrayList<>()).add(row.getLong("org"));
        }
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        Set<Long> seen = new LinkedHashSet<>(orgIds);
        Deque<Long> todo = new ArrayDeque<>(orgIds);
        while (!todo.isEmpty()) {
            for (Long child : children.getOrDefault(todo.poll(), new ArrayList<>())) {
                if (seen.add(child)) {
                    result.add(child);
                    todo.add(child);
                }
            }
        }
        return new ArrayList<>(result);
    }
}
