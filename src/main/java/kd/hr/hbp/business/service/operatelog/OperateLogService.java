package kd.hr.hbp.business.service.operatelog;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.service.ServiceFactory;

/**
 * 操作日志相关
 */
public class OperateLogService {

    /**
     * 记录日志，需要指定操作码、描述
     *
     * @param operationName 操作码
     * @param description   操作描述
     * @param entityNum     实体编码
     * @param appId         应用号
     */
    @Deprecated
    public static void commonWriteLog(String operationName, String description, String entityNum, String appId) {
        // Deprecated plain-text variant: the name and description are stored exactly as given,
        // with no multi-language resources. It needs a current RequestContext for the user id.
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setOpName(operationName);
        appLogInfo.setOpDescription(description);
        appLogInfo.setBizObjID(entityNum);
        appLogInfo.setBizAppID(appId);
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        logService.addLog(appLogInfo);
    }

    /**
     * 成功
     *
     * @param operationName
     * @param entityNum
     * @param appId
     */
    @Deprecated
    public static void commonWriteLog4Success (String operationName, String entityNum, String appId) {
        // The localized template's %s is filled with operationName, so the message shows the
        // operation code itself.
        commonWriteLog(operationName, String.format(ResManager.loadKDString("%s操作执行成功。", "OperateLogService_0", "hrmp-hbp-business", new Object[0]), operationName), entityNum, appId);
    }

    /**
     * 失败
     *
     * @param operationName
     * @param entityNum
     * @param appId
     */
    @Deprecated
    public static void commonWriteLog4Fail (String operationName, String entityNum, String appId) {
        commonWriteLog(operationName, String.format(ResManager.loadKDString("%s操作执行失败。", "OperateLogService_1", "hrmp-hbp-business", new Object[0]), operationName), entityNum, appId);
    }

    /**
     * 记日志，支持多语
     *
     * @param appId         应用号
     * @param operationKey  操作码，内部关键字
     * @param entityNum     实体编码
     * @param operationName 名称
     * @param description   描述
     * @param arguments     描述参数
     */
    public static void commonWriteLog(String appId, String entityNum, String operationKey, MultiLangEnumBridge operationName, MultiLangEnumBridge description, String...arguments) {
        // Multi-language variant. The name and description are stored as MultiLangEnumBridge
        // values, and arguments fill the placeholders in the description.
        ILogService logService = (ILogService) ServiceFactory.getService(ILogService.class);
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        // 操作码、名
        appLogInfo.setOpName(operationKey, operationName);
        // 操作描述
        appLogInfo.setOpDesc(description, arguments);
        // 业务对象标识
        appLogInfo.setBizObjID(entityNum);
        // 业务应用标识
        appLogInfo.setBizAppID(appId);
        // 用户ID
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        logService.addLog(appLogInfo);
    }

    /**
     * 记录日志，功能成功操作
     * @param appId
     * @param entityNum
     * @param operationKey
     * @param operationName
     */
    public static void commonWriteLog4Success (String appId, String entityNum, String operationKey, MultiLangEnumBridge operationName) {
        // Uses the same resource key as the deprecated success method, so both variants show the
        // same text. operationName must not be null, because its description fills the %s.
        commonWriteLog(appId, entityNum, operationKey, operationName, new MultiLangEnumBridge("%s操作执行成功。",
                "OperateLogService_0", "hrmp-hbp-business"), operationName.getDescription());
    }

    /**
     * 记录日志，功能错误操作
     * @param appId
     * @param entityNum
     * @param operationKey
     * @param operationName
     */
    public static void commonWriteLog4Fail (String appId, String entityNum, String operationKey, MultiLangEnumBridge operationName) {
        // Failure counterpart of the method above, with the same resource-key sharing and the same
        // non-null requirement for operationName.
        commonWriteLog(appId, entityNum, operationKey, operationName, new MultiLangEnumBridge("%s操作执行失败。",
                "OperateLogService_1", "hrmp-hbp-business"), operationName.getDescription());
    }

}
