package kd.hr.hbp.business.bgtask;

import kd.bos.schedule.api.TaskInfo;

/**
 * The state of a biz task as {@link HRBackgroundTaskHelper} holds it; the task info is null when
 * the task is unknown.
 */
public class TaskResult {

    private final TaskInfo taskInfo;

    public TaskResult(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }
}
