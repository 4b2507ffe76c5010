// Stand-in for the platform: user services; avatar paths read from the stored users (bos_user.picturefield).
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class UserServiceHelper {

    private UserServiceHelper() {
    }

    /** The avatar path of each user that has one; a full URL when asked, else the stored path. */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean isFullUrl) {
        Map<Long, String> result = new HashMap<>();
        if (userIds == null || userIds.isEmpty()) {
            return result;
        }
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,picturefield",
            new QFilter[]{new QFilter("id", "in", userIds)})) {
            String path = user.getString("picturefield");
            if (path != null && !path.isEmpty()) {
                result.put(user.getLong("id"), isFullUrl && !path.startsWith("http") ? "/attachment/" + path : path);
            }
        }
        return result;
    }
}
