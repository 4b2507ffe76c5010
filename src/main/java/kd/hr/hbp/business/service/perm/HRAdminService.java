/*
 * Reports whether the current user holds an HR administrator group assignment. It takes the id of
 * an enabled admin scheme, then loads hrcs_useradmingroup rows for the user that match either a
 * domain group in that scheme or a fixed user group id.
 */
package kd.hr.hbp.business.service.perm;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Perm服务门面（各perm开放接口）
 *
 */
public class HRAdminService {

    public static boolean isHrAdmin(){
        Long userId = RequestContext.get().getCurrUserId();
        QFilter[] filters = new QFilter[]{new QFilter("enable", "=", "1")};
        DynamicObjectCollection adminSchemes = QueryServiceHelper.query("perm_adminscheme", "id", filters);
        // Only the first row of the enabled-scheme query is read, so when several schemes are
        // enabled, the order of the query result decides which one is used.
        Long adminScheme = (Long) adminSchemes.get(0).get("id");

        filters = new QFilter[]{
                new QFilter("user.id", "=", userId)
                .and("usergroup.adminscheme.id", "=", adminScheme)
                .and("usergroup.isdomain", "=", "1")
                .and("usergroup.domain", "=", 1386267129346523136L)
                .or("usergroup.id", "=", 1393280986623636480L)
                .and("user.id", "=", userId)
        };
        DynamicObject[] userAdminGroup = BusinessDataServiceHelper.load("hrcs_useradmingroup", "user,usergroup", filters);
        // Any matching row gives true; a null or empty result gives false.
        if(userAdminGroup == null || userAdminGroup.length == 0){
            return false;
        }else {
            return true;
        }
    }
}
