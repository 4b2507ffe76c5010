package kd.hr.hbp.business.extpoint.activity;

import java.util.Map;

/**
 * 工作流有关操作，待办事项扩展点服务接口
 * 
 *
 */
public interface IActivityTaskExtService {

    /**
     * 判断当前单据当前用户是否在待办
     * 
     * @param entityMetaId
     *            实体元数据ID
     * @param billId
     *            单据ID
     * @param customParams
     *            自定义参数
     * @return 是否在待办
     */
    boolean inTodo(long entityMetaId, long billId, Map<String, Object> customParams);

    /**
     * 获取当前单据待办事项信息
     * 
     * @param entityMetaId
     *            实体元数据ID
     * 
     * @param billId
     *            单据ID
     * 
     * @param userId
     *            用户ID
     * 
     * @param billDynamicObject
     *            单据
     * 
     * @param customParams
     *            自定义参数
     * 
     * @return {@link ActivityTask}对象
     */
    ActivityTask getActivityTask(long entityMetaId, long billId, long userId, Object billDynamicObject,
        Map<String, Object> customParams);
}
