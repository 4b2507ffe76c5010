package kd.hr.hbp.business.bgtask;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;

/**
 * Background tasks of the HR apps. A job whose parameter {@code useBizTask} is true reports its
 * state here (a "biz task") instead of through the schedule; the helper keeps those states, ends
 * tasks and builds the data returned to the page that started the job.
 */
public class HRBackgroundTaskHelper {

    private static final String USE_BIZ_TASK = "useBizTask";

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    private final Map<String, TaskInfo> bizTasks = new ConcurrentHashMap<>();

    private HRBackgroundTaskHelper() {
    }

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Whether the job reports through biz tasks kept here rather than through the schedule.
     */
    public boolean getUseBizTask(JobFormInfo jobFormInfo) {
        if (jobFormInfo == null || jobFormInfo.getJobInfo() == null || jobFormInfo.getJobInfo().getParams() == null) {
            return false;
        }
        Object useBizTask = jobFormInfo.getJobInfo().getParams().get(USE_BIZ_TASK);
        return useBizTask != null && Boolean.parseBoolean(useBizTask.toString());
    }

    /**
     * The current state of a biz task (a copy); its task info is null when the task has reported
     * nothing yet.
     */
    public TaskResult getBizTaskResult(String taskId) {
        TaskInfo taskInfo = taskId == null ? null : bizTasks.get(taskId);
        return new TaskResult(taskInfo == null ? null : new TaskInfo(taskInfo));
    }

    /**
     * Records the status, description and data of a biz task, creating it on its first report. A
     * null data keeps the data reported before.
     */
    public void feedbackStatus(String taskId, String status, String desc, String data) {
        bizTasks.compute(taskId, (key, old) -> {
            TaskInfo taskInfo = old == null ? new TaskInfo() : old;
            taskInfo.setId(taskId);
            taskInfo.setStatus(status);
            taskInfo.setDesc(desc);
            if (data != null) {
                taskInfo.setData(data);
            }
            return taskInfo;
        });
    }

    /**
     * Ends a task with its final status; a biz task keeps that status from now on.
     */
    public void endTask(String taskId, String status) {
        bizTasks.computeIfPresent(taskId, (key, taskInfo) -> {
            taskInfo.setStatus(status);
            return taskInfo;
        });
    }

    /**
     * Fills the status and the description of that status, for the given job, into the task info.
     */
    public void buildTaskInfo(TaskInfo taskInfo, String jobName, String status) {
        String text;
        if ("TIMEOUT".equals(status)) {
            text = ResManager.loadKDString("%s：执行超时。", "HRBackgroundTaskHelper_2", "hrmp-hbp-business", new Object[0]);
        } else if ("FAILED".equals(status)) {
            text = ResManager.loadKDString("%s：执行失败。", "HRBackgroundTaskHelper_3", "hrmp-hbp-business", new Object[0]);
        } else if ("COMPLETED".equals(status)) {
            text = ResManager.loadKDString("%s：执行完成。", "HRBackgroundTaskHelper_4", "hrmp-hbp-business", new Object[0]);
        } else {
            text = "%s：" + status;
        }
        taskInfo.setStatus(status);
        taskInfo.setDesc(String.format(Locale.ROOT, text, jobName));
    }

    /**
     * The data returned to the page that started the job when the task ends: the task id, its
     * status, description and data. Null when there is no task info.
     */
    public Map<String, String> packageReturnResult(TaskInfo taskInfo) {
        if (taskInfo == null) {
            return null;
        }
        Map<String, String> returnData = new HashMap<>(4);
        returnData.put("taskId", taskInfo.getId());
        returnData.put("status", taskInfo.getStatus());
        returnData.put("desc", taskInfo.getDesc());
        returnData.put("data", taskInfo.getData());
        return returnData;
    }
}
