// Stand-in for the platform: the haos admin-org query service of another application, answering from haos_adminorghr.
package kd.bos.servicehelper.remote;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class HaosAdminOrgService {

    public static void register() {
        DispatchServiceHelper.register("hrmp.haos", "IHAOSBatchAdminOrgInfoQueryService", new HaosAdminOrgService());
    }

    /** The boids of the admin orgs with the given ids, each once. */
    public List<Long> queryAdminBoIdByIds(List<Long> ids) {
        Set<Long> boIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("haos_adminorghr", "boid",
            new QFilter[] {new QFilter("id", "in", ids)})) {
            boIds.add(row.getLong("boid"));
        }
        return new ArrayList<>(boIds);
    }
}
