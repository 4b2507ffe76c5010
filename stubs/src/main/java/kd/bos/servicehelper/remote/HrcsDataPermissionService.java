// Stand-in for the platform: the hrcs data-permission service of another application, answering from hrcs_userdimperm.
package kd.bos.servicehelper.remote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.DimValueResultWithSub;
import kd.hr.hbp.common.model.DimValueSubInfo;

/**
 * A row of hrcs_userdimperm grants a user, on a dimension ("orgdesign" or a property key), either
 * everything (isall) or one org value (with its subordinates when containsub, under a team type).
 * An empty entity applies to every entity.
 */
public class HrcsDataPermissionService {

    public static void register() {
        DispatchServiceHelper.register("hrmp.hrcs", "IHRCSBizDataPermissionService", new HrcsDataPermissionService());
    }

    public DimValueResultWithSub getEntityDimValueWithSub(Long userId, String appId, String entityNum,
        String permItemId, String dimension) {
        DimValueResultWithSub result = new DimValueResultWithSub();
        for (DynamicObject row : rows(userId, entityNum, dimension)) {
            if (row.getBoolean("isall")) {
                result.setAll(true);
            } else {
                result.getDimValues().add(new DimValueSubInfo(row.getLong("value"), row.getBoolean("containsub")));
            }
        }
        return result;
    }

    public AuthorizedOrgTeamResult getAuthorizedOrgTeamsF7(Long userId, String appId, String entityNum,
        String permItemId, String propKey) {
        AuthorizedOrgTeamResult result = new AuthorizedOrgTeamResult();
        for (DynamicObject row : rows(userId, entityNum, propKey)) {
            if (row.getBoolean("isall")) {
                result.setHasAllOrgPerm(true);
            } else {
                result.getHasPermOrgTeamMap().computeIfAbsent(row.getString("teamtype"), k -> new ArrayList<>())
                    .add(row.getLong("value"));
            }
        }
        return result;
    }

    private static List<DynamicObject> rows(Long userId, String entityNum, String dimension) {
        QFilter entity = new QFilter("entity", "=", entityNum).or(new QFilter("entity", "=", ""));
        return QueryServiceHelper.query("hrcs_userdimperm", "isall,value,containsub,teamtype",
            new QFilter[] {new QFilter("user", "=", userId), new QFilter("dimension", "=", dimension), entity});
    }
}
