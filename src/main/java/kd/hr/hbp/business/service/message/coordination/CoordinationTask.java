/*
 * Runs one task of a batch as a scheduled job. It loads every task that shares the batch number
 * and checks that all of the current task's parents are in status E. It then lets a subclass
 * validate and run the business work. A finally block records the outcome and, once the batch has
 * settled, reports an overall status to the hrcs message service. Subclasses supply the batch
 * query, business checks, business work, status update and log saving, and every step shares state
 * through the one request map, which carries taskId, batchNo, tasks, errMsg, prePass and isSuccess
 * between them.
 */
package kd.hr.hbp.business.service.message.coordination;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 队列任务协调模板组件
 *
 */
public abstract class CoordinationTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(CoordinationTask.class);

    @Override
    public void execute(final RequestContext requestContext, final Map<String, Object> requestMap) {
        // 定义任务执行结果标识
        boolean isSuccess = true;
        // 根据批次号查询任务对象
        final DynamicObject[] tasksByBatchNo = getTasksByBatchNo((String)requestMap.get("batchNo"));
        // 任务对象放入参数对象中
        requestMap.put("tasks", tasksByBatchNo);

        // validateParams runs before the try block, so a missing taskId or batchNo, or an empty
        // task array, throws straight to the scheduler without setting isSuccess and without
        // running doBusinessCallback.
        final Object taskId = requestMap.get("taskId");
        // 检查队列任务参数
        this.validateParams(requestMap);
        // 校验前置任务状态若不成功则不执行当前任务
        try {
            // A parent not in status E ends the run here; prePass=false makes doBusinessCallback
            // skip the status update, log and callback, although the finally block still stores
            // isSuccess as true.
            if (!this.checkTaskStatus(requestMap)) {
                LOGGER.info("checkTaskStatus_fail!,taskId:{}", taskId);
                requestMap.put("errMsg", ResManager.loadKDString("前置任务为非成功状态，当前任务不可执行。", "CoordinationTask_0",
                    "hrmp-hbp-business", new Object[0]));
                requestMap.put("prePass", false);
                return;
            }
            // A failed business check returns without changing any flag, so isSuccess becomes true
            // and the full callback path still runs; a subclass can store isSuccess=false itself,
            // since the finally block only fills that key when it is absent.
            if (!this.validateBusiness(requestMap)) {
                LOGGER.info("validateBusiness_fail!,taskId:{}", taskId);
                return;
            }
            // 业务具体操作
            this.doBusiness(requestMap);
        } catch (final Throwable ex) {
            // Any Throwable from the status check, business validation or business work is caught
            // here, including a duplicate-id error from checkTaskStatus, so the callback path
            // below still runs with isSuccess false and the exception message as errMsg.
            LOGGER.error("CoordinationTask_execute_error,taskId:{},ex:{}", taskId, ex);
            isSuccess = false;
            requestMap.put("errMsg", ex.getMessage());
        } finally {
            // 将执行成功标志放入请求参数中
            requestMap.putIfAbsent("isSuccess", isSuccess);
            // 后置处理
            this.doBusinessCallback(requestMap);
        }
    }

    /**
     * 后置处理
     *
     * @param requestMap
     */
    public void doBusinessCallback(final Map<String, Object> requestMap) {
        LOGGER.info("doBusinessCallback_beginning,taskId:{}", requestMap.get("taskId"));
        // Only execute sets prePass, and only to false, so the usual null lets processing
        // continue; tasks are reloaded after updateTaskStatus so that isPassCallback and
        // getCallbackData see the current task's new status.
        final Boolean prePass = (Boolean)requestMap.get("prePass");
        // 前置任务状态检查未明确失败时才执行后置处理
        if (!Objects.equals(prePass, Boolean.FALSE)) {
            // 更新当前任务状态
            this.updateTaskStatus(requestMap);
            // 记录当前任务状态日志
            this.saveLog(requestMap);

            // 再次获取任务数据
            final DynamicObject[] newTasksByBatchNo = getTasksByBatchNo((String)requestMap.get("batchNo"));
            // 将最新任务数据放入参数对象中
            requestMap.put("tasks", newTasksByBatchNo);
            // 判断是否满足回调条件
            if (this.isPassCallback(requestMap)) {
                // 获取回调时的总任务执行状态
                final Map<String, Object> param = this.getCallbackData(requestMap);
                // 回调
                this.callback(param);
            }
        }

    }

    /**
     * 检查队列任务参数
     *
     * @param requestMap
     */
    protected void validateParams(final Map<String, Object> requestMap) {
        // execute has already filled tasks from getTasksByBatchNo, so this check also rejects a
        // batch query that returned nothing.
        final Object taskId = requestMap.get("taskId");
        final DynamicObject[] tasks = (DynamicObject[])requestMap.get("tasks");
        final Object batchNo = requestMap.get("batchNo");
        if (taskId == null) {
            throw new KDBizException("Param taskId is Null!");
        }
        if (tasks == null || tasks.length == 0) {
            throw new KDBizException("Param tasks is Null or Empty!");
        }
        if (batchNo == null) {
            throw new KDBizException("Param batchNo is Null!");
        }
    }

    /**
     * 检查前置任务状态，全部为E时通过
     *
     * @param requestMap
     * @return
     */
    private boolean checkTaskStatus(final Map<String, Object> requestMap) {
        final DynamicObject[] tasks = (DynamicObject[])requestMap.get("tasks");
        final Long id = (Long)requestMap.get("taskId");
        // Indexes the batch by id for parent lookups; two tasks with the same id make toMap throw
        // IllegalStateException, which execute records as a failure.
        final Map<Long, DynamicObject> taskMap = Arrays.stream(tasks)
            .collect(Collectors.toMap(task -> task.getLong("id"), task -> task));
        // taskId must be a Long, because the cast and the map lookup rely on boxed Long equality
        // with the task ids.
        final DynamicObject curTask = taskMap.get(id);
        final DynamicObjectCollection parTasks = curTask.getDynamicObjectCollection("parent");
        boolean isPass = true;
        // A task with no parent entries passes. Otherwise each parent's base-data id is looked up
        // in the same batch, and the first status other than E stops the loop with false; for
        // example, parents in E and C give false at the second parent.
        if (!CollectionUtils.isEmpty(parTasks)) {

            for (final DynamicObject parTask : parTasks) {
                final long parId = ((DynamicObject)parTask.get("fbasedataid")).getLong("id");
                final String status = taskMap.get(parId).getString("taskstatus");
                if (!Objects.equals("E", status)) {
                    isPass = false;
                    break;
                }
            }
        }
        return isPass;
    }

    /**
     * 业务参数校验
     *
     * @param requestMap
     * @return
     */
    protected abstract boolean validateBusiness(final Map<String, Object> requestMap);

    /**
     * 更新任务状态
     *
     * @param requestMap
     */
    protected abstract void updateTaskStatus(final Map<String, Object> requestMap);

    /**
     * 任务具体执行的业务
     *
     * @param requestMap
     */
    protected abstract void doBusiness(final Map<String, Object> requestMap);

    /**
     * 根据任务组的批次号查询组内所有任务
     *
     * @param batchNo
     * @return
     */
    protected abstract DynamicObject[] getTasksByBatchNo(final String batchNo);

    /**
     * 记录日志或通知
     *
     * @param requestMap
     */
    protected abstract void saveLog(final Map<String, Object> requestMap);

    /**
     * 判断该任务完成后，是否触发回调：
     * 组内存在状态为B的任务，或除当前任务外存在状态为C的任务时不回调；
     * diyCallback 为 false 时也不回调
     *
     * @param requestMap
     * @return
     */
    private boolean isPassCallback(final Map<String, Object> requestMap) {
        final Object taskId = requestMap.get("taskId");
        // When diyCallback is absent it defaults to true, so only an explicit false suppresses the
        // callback.
        Boolean isDiyCallback = (Boolean)requestMap.get("diyCallback");
        // 默认需要回调
        if (isDiyCallback == null) {
            isDiyCallback = true;
        }
        boolean isCallback = true;
        final DynamicObject[] tasks = (DynamicObject[])requestMap.get("tasks");
        // Status B on any task blocks the callback, while status C blocks it only on other tasks
        // and is ignored on the current task itself; for example, the current task in C and two
        // others in E gives true, and adding one task in B gives false.
        for (final DynamicObject task : tasks) {
            final String status = task.getString("taskstatus");
            final Object id = task.get("id");
            if ("B".equals(status) || ("C".equals(status) && !Objects.equals(taskId, id))) {
                isCallback = false;
                break;
            }
        }
        LOGGER.info("isPassCallback_success:{}", isCallback);
        // The loop result is logged before diyCallback is applied, so the log can show true even
        // when no callback follows.
        return isCallback && isDiyCallback;
    }

    /**
     * 任务组回调时总状态
     *
     * @param requestMap
     * @return
     */
    private Map<String, Object> getCallbackData(final Map<String, Object> requestMap) {
        final DynamicObject[] tasks = (DynamicObject[])requestMap.get("tasks");
        int successCount = 0;
        for (final DynamicObject task : tasks) {
            final String status = task.getString("taskstatus");
            if ("E".equals(status)) {
                successCount++;
            }
        }
        String status = "";
        // handleStatus is 1 when every task is E, 3 when none is, and 2 otherwise; for example, 2
        // of 5 tasks in E gives 2. Because equality with the length is tested first, an empty
        // reloaded array gives 1.
        if (successCount == tasks.length) {
            // 全部成功
            status = "1";
        } else if (successCount == 0) {
            // 全部失败
            status = "3";
        } else {
            // 部分失败
            status = "2";
        }
        // Only the message identifiers from the request map and the computed status are forwarded;
        // the task array and the error text are not.
        final Map<String, Object> callbackDataMap = Maps.newHashMapWithExpectedSize(16);
        callbackDataMap.put("msgCenterId", requestMap.get("msgCenterId"));
        callbackDataMap.put("msgSubNo", requestMap.get("msgSubNo"));
        callbackDataMap.put("businessTypeId", requestMap.get("businessTypeId"));
        callbackDataMap.put("consumeMsg", requestMap.get("consumeMsg"));
        callbackDataMap.put("handleStatus", status);
        return callbackDataMap;
    }

    /**
     * 回调
     *
     * @param callbackDataMap
     */
    private void callback(final Map<String, Object> callbackDataMap) {
        // Calls updateConsumeMsgInfo on IHRCSMsgService in the hrcs app, passing the map built by
        // getCallbackData.
        HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSMsgService", "updateConsumeMsgInfo", callbackDataMap);
    }
}
