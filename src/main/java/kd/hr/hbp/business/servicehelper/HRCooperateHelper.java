/*
 * Opens a Yunzhijia chat with one user from a form view. The user's open id is read from bos_user,
 * and the client is told to open the chat through a chatToYZJ_PC client action. A missing user or
 * a blank open id only shows a tip on the view and returns. Any exception in these steps becomes a
 * KDException carrying the original message.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 *协作工具辅助类
 */
public class HRCooperateHelper {

    private static final String HRMP_HBP_BUSINESS = "hrmp-hbp-business";

    /**
     * 启动云之家会话
     *
     * @param userId 用户id
     */
    public static void startYzjChat(Object userId, IFormView view) {
        try {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_user");
            QFilter userIdFilter = new QFilter("id", "=", userId);
            QFilter[] filters = {userIdFilter};
            // queryOne gives null when no bos_user row has this id, which the next check reports
            // to the user.
            DynamicObject user = serviceHelper.queryOne("id,name,useropenid", filters);
            if (user == null) {
                view.showTipNotification(ResManager.loadKDString("用户数据不存在。", "HRCooperateHelper_0", HRMP_HBP_BUSINESS, new Object[0]));
                return;
            }
            String openId
                    = user.getString("useropenid");
            // A user can exist without a Yunzhijia open id; the client action needs one, so this
            // stops with a tip.
            if (HRStringUtils.isEmpty(openId)) {
                view.showTipNotification(ResManager.loadKDString("用户的云之家OpenID为空。", "HRCooperateHelper_1", HRMP_HBP_BUSINESS, new Object[0]));
                return;
            }
            Map<String, Object> mData = new HashMap<>();
            mData.put("oid", openId);
            // The client reads the open id under the key "oid".
            view.getService(IClientViewProxy.class).addAction("chatToYZJ_PC", mData);

        } catch (Exception ex) {
            //调用云之家沟通时异常
            String msg = String.format(ResManager.loadKDString("调用云之家沟通失败。%s", "HRCooperateHelper_2", HRMP_HBP_BUSINESS, new Object[0]), ex.getMessage());
            // Exceptions from the view calls inside the try are wrapped here too, with the
            // original message put into the localized text.
            throw new KDException(BosErrorCode.render, new Object[]{msg});
        }
    }
}
