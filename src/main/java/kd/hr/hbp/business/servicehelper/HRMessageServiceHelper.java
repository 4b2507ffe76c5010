/*
 * Sends SMS and email and starts instant-messaging chats for HR forms. sendShortMessage and
 * sendEmail branch on the map's notifyType: "hwsms" or "hwemail" first look for an enabled
 * matching msg_channel row and throw if none exists, then build a MessageInfo from the map and
 * send it through MessageCenterServiceHelper; any other value goes to the default
 * MessageServiceHelper sender. The two MessageInfo builders change the caller's map, so a map
 * should not be reused after a send. startChat uses Yunzhijia when it is enabled, otherwise it
 * checks for an enabled chat channel and sends a MessageInfo carrying only the user id.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * HR消息辅助类，封装消息通知的发起
 *
 */
public class HRMessageServiceHelper {

    private static final Log logger = LogFactory.getLog(HRMessageServiceHelper.class);

    private static final String LICENSE_GROUP_SMS = "CP_SMS";
    private static final String PAGE_MSG_CHANNEL = "msg_channel";
    private static final String HWSMS = "hwsms";

    /**
     * 发送短信
     *
     * @param map 该map格式如下：
     *            key : countryCode  value： String类型  国家编码  例如"+86" ，
     *            key : phone  value： List<String>  手机号码集合 例如 "123456"
     *            key : message   value： String类型     短信内容
     *            key : content   value： String类型     短信内容（hwsms 通道取此键）
     *            key : signature   value： String类型     短信签名
     *            key1： notifyType
     *            value1： hwsms（华为短信服务），其他值使用默认短信服务
     */
    public static void sendShortMessage(Map<String, Object> map) {
        // Read before the branch but used only in the default branch; there, without the CP_SMS
        // license, nothing is sent and no error is raised.
        Boolean isUserInGroup = LicenseServiceHelper.checkPerformGroup(LICENSE_GROUP_SMS).getHasLicense();
        String notifyType = (String) map.get("notifyType");
        if (HRStringUtils.equals(notifyType, HWSMS)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_MSG_CHANNEL);
            // The and calls change statusFilter in place, so the one filter sent to the query
            // needs enable = 1, category shortMsg and a number other than "sms".
            QFilter statusFilter = new QFilter("enable", "=", "1");
            QFilter categoryFilter = new QFilter("category", "=", "shortMsg");
            QFilter numberFilter = new QFilter("number", "!=", "sms");
            statusFilter.and(categoryFilter);
            statusFilter.and(numberFilter);

            DynamicObject[] dys = serviceHelper.query("number", new QFilter[]{statusFilter});
            String number = "";
            if (dys != null && dys.length > 0) {
                // Only the first row's number is checked; the query gives no order, so with
                // several matching channels any one may be picked.
                number = dys[0].getString("number");

            }
            // No matching channel row leaves number empty, so this logs and throws.
            if (HRStringUtils.isEmpty(number)) {
                logger.error("Send Msg Failed! Your System Not Bought Msg Permission,Please contact Admin!");
                throw new KDBizException(ResManager.loadKDString("发送短信失败。您的系统未购买短信服务产品许可，请联系管理员。", "HRMessageServiceHelper_0", "hrmp-hbp-business", new Object[0]));
            }
            // getMessageInfo changes the caller's map: it removes content.
            MessageInfo messageInfo = getMessageInfo(map, notifyType);
            MessageCenterServiceHelper.sendMessage(messageInfo);
        } else {
            if (isUserInGroup) {
                String countryCode   = (String) map.get("countryCode");
                String message       = (String) map.get("message");
                // Unchecked cast; a value under "phone" that is not a List fails here with a
                // ClassCastException.
                List<String> phoneList = (List<String>) map.get("phone");
                String signature     = (String) map.get("signature");
                ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
                shortMessageInfo.setCountryCode(countryCode);
                shortMessageInfo.setMessage(message);
                shortMessageInfo.setPhone(phoneList);
                shortMessageInfo.setSignature(signature);
                MessageServiceHelper.sendShortMessage(shortMessageInfo);
            }
        }
    }

    /**
     * The content is taken out of the map before the map becomes the params, so params lack
     * "content". String.valueOf turns a missing value into the text "null", for example an absent
     * "title" gives the title "null".
     */
    private static MessageInfo getMessageInfo(Map<String, Object> map, String notifyType) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setNotifyType(notifyType);
        String content = String.valueOf(map.remove("content"));
        messageInfo.setContent(content);
        messageInfo.setParams(map);
        messageInfo.setType("message");
        messageInfo.setTitle(String.valueOf(map.get("title")));
        // The send time is the moment this runs, not a value from the map.
        messageInfo.setSendTime(new Date(System.currentTimeMillis()));
        messageInfo.setTemplateNumber(String.valueOf(map.get("templateNumber")));
        messageInfo.setEntityNumber(String.valueOf(map.get("entityNumber")));
        if (Objects.nonNull(map.get("bizDataId"))) {
            // The value under "bizDataId" must be a Long; an Integer, for example, fails this
            // cast.
            messageInfo.setBizDataId((Long) map.get("bizDataId"));
        }
        return messageInfo;
    }

    /**
     * 发送邮件
     *
     * @param map map格式如下：
     *            key：contentMimeType      value： String类型     邮件格式
     *            key:title                  value： String类型     邮件主题
     *            key:content                value： String类型     邮件内容
     *            key:receiver              value： List<String>   收件人邮箱地址List  List<String>
     *            key:copyReceiver           value： List<String>   抄送人邮箱地址List
     *            key:secretReceiver             value： List<String>   密送人邮箱地址List
     *            key:notifyType         value： hwemail，其他值使用默认邮件通道
     */
    public static void sendEmail(Map<String, Object> map) {
        String notifyType = (String) map.get("notifyType");
        if (HRStringUtils.equals(notifyType, "hwemail")) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_MSG_CHANNEL);
            QFilter statusFilter = new QFilter("enable", "=", "1");
            QFilter categoryFilter = new QFilter("category", "=", "email");
            // Like the SMS branch, only enabled email channels other than the one numbered "email"
            // count.
            QFilter numberFilter = new QFilter("number", "!=", "email");
            statusFilter.and(categoryFilter);
            statusFilter.and(numberFilter);

            DynamicObject[] dys = serviceHelper.query("number", new QFilter[]{statusFilter});
            String number = "";
            if (dys != null && dys.length > 0) {
                number = dys[0].getString("number");

            }
            if (HRStringUtils.isEmpty(number)) {
                logger.error("Send Msg Failed! Your System Not Setting Email,Please contact Admin!");
                throw new KDBizException(ResManager.loadKDString("邮件发送失败。系统未配置邮件服务，请联系管理员。", "HRMessageServiceHelper_1", "hrmp-hbp-business", new Object[0]));
            }
            // This removes "content" from the caller's map and adds "email".
            MessageInfo messageInfo = getEmailMessageInfo(map, notifyType);
            MessageCenterServiceHelper.sendMessage(messageInfo);
        } else {
            // A null channel means email is not set up; this branch then sends nothing and throws
            // nothing.
            MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel("email");
            if (msgChannelInfo != null) {
                // The keys read here follow the method's javadoc; none of them is checked for
                // null.
                String contentMimeType = (String) map.get("contentMimeType");
                String title           = (String) map.get("title");
                String content         = (String) map.get("content");
                // Unchecked casts. The receiver lists must be Lists of String.
                List<String> receiverList = (List<String>) map.get("receiver");
                List<String> copyReceiverList = (List<String>) map.get("copyReceiver");
                List<String> secretReceiverList = (List<String>) map.get("secretReceiver");
                EmailInfo emailInfo = new EmailInfo();
                emailInfo.setContentMimeType(contentMimeType);
                emailInfo.setTitle(title);
                emailInfo.setContent(content);
                emailInfo.setReceiver(receiverList);
                emailInfo.setCopyReceiver(copyReceiverList);
                emailInfo.setSecretReceiver(secretReceiverList);
                MessageServiceHelper.sendEmail(emailInfo);
            }
        }
    }

    /**
     * Unlike getMessageInfo, it sets no type or send time, and it puts a placeholder under
     * "email".
     */
    private static MessageInfo getEmailMessageInfo(Map<String, Object> map, String notifyType) {
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setNotifyType(notifyType);
        // A missing "content" becomes the text "null", and the key is gone from the caller's map
        // afterwards.
        String content = String.valueOf(map.remove("content"));
        messageInfo.setContent(content);
        messageInfo.setParams(map);
        messageInfo.setTitle(String.valueOf(map.get("title")));
        messageInfo.setTemplateNumber(String.valueOf(map.get("templateNumber")));
        messageInfo.setEntityNumber(String.valueOf(map.get("entityNumber")));
        // This puts the key into the caller's map after it was handed to setParams.
        map.put("email", "emailValue");
        if (Objects.nonNull(map.get("bizDataId"))) {
            // Like the SMS builder, this cast needs a Long under "bizDataId".
            messageInfo.setBizDataId((Long) map.get("bizDataId"));
        }
        return messageInfo;
    }

    /**
     * 启动即时通讯会话
     *
     * @param userId 用户id
     * @param view   视图
     */
    public static void startChat(long userId, IFormView view) {
        // 检查是否启用云之家
        boolean isYzjEnable = YzjConfigServiceHelper.isEnable();
        // When Yunzhijia is enabled, the msg_channel table is not looked at.
        if (isYzjEnable) {
            startYzjChat(userId, view);
        } else {
            //检查启用的即时通讯服务
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(PAGE_MSG_CHANNEL);
            QFilter statusFilter = new QFilter("enable", "=", "1");
            QFilter categoryFilter = new QFilter("category", "=", "chart");
            statusFilter.and(categoryFilter);
            // Only the number of the first enabled "chart" channel is checked, and only for being
            // non-empty.
            DynamicObject[] dys = serviceHelper.query("number", new QFilter[]{statusFilter});
            String number = "";
            if (dys != null && dys.length > 0) {
                number = dys[0].getString("number");
            }
            if (HRStringUtils.isEmpty(number)) {
                // No enabled chat channel means only a tip on the view; nothing is thrown.
                view.showTipNotification(ResManager.loadKDString("系统暂未开通即时通讯服务，请联系管理员。", "HRMessageServiceHelper_2", "hrmp-hbp-business", new Object[0]));
                return;
            }
            // The message sets no notify type, content or title; the user id under "userId" is its
            // only data.
            MessageInfo messageInfo = new MessageInfo();
            Map<String, Object> map = new HashMap<>();
            map.put("userId", userId);
            messageInfo.setParams(map);
            MessageCenterServiceHelper.sendMessage(messageInfo);
        }
    }


    /**
     * 云之家启动会话
     *
     * @param userId 用户id
     * @param view   视图
     */
    private static void startYzjChat(Object userId, IFormView view) {
        // Same flow as HRCooperateHelper.startYzjChat, but a blank open id gets a different tip
        // and exceptions are logged before rethrowing.
        try {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_user");
            QFilter userIdFilter = new QFilter("id", "=", userId);
            QFilter[] filters = {userIdFilter};
            // The long userId from startChat arrives boxed as a Long in this filter.
            DynamicObject user = serviceHelper.queryOne("id,name,useropenid", filters);
            if (user == null) {
                view.showTipNotification(ResManager.loadKDString("用户数据不存在。", "HRMessageServiceHelper_3", "hrmp-hbp-business", new Object[0]));
                return;
            }
            String openId
                    = user.getString("useropenid");
            if (HRStringUtils.isEmpty(openId)) {
                view.showTipNotification(ResManager.loadKDString("云之家不存在该用户，请先增加用户。", "HRMessageServiceHelper_4", "hrmp-hbp-business", new Object[0]));
                return;
            }
            Map<String, Object> mData = new HashMap<>();
            mData.put("oid", openId);
            // The client reads the open id under "oid" and opens the chat with the chatToYZJ_PC
            // action.
            view.getService(IClientViewProxy.class).addAction("chatToYZJ_PC", mData);
        } catch (Exception e) {
            //获取云之家沟通时异常
            String msg = String.format(ResManager.loadKDString("调用云之家沟通失败。%s", "HRMessageServiceHelper_5", "hrmp-hbp-business", new Object[0]), e.getMessage());
            logger.error(e);
            // Every exception in the try, the tip calls included, becomes a KDException with the
            // render code and the original message.
            throw new KDException(BosErrorCode.render, new Object[]{msg});
        }
    }
}
