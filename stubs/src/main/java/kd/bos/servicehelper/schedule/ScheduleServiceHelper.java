// Stand-in for the platform: the schedule service; keeps the state of its tasks in memory.
package kd.bos.servicehelper.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.TaskInfo;

public class ScheduleServiceHelper {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    /** The current state of a task (a copy), or null when the schedule does not know it. */
    public static TaskInfo queryTask(String taskId) {
        TaskInfo taskInfo = taskId == null ? null : TASKS.get(taskId);
        return taskInfo == null ? null : new TaskInfo(taskInfo);
    }

    /** Stores a task's state, as the executor does when the task reports its progress. */
    public static void saveTask(TaskInfo taskInfo) {
        TASKS.put(taskInfo.getId(), new TaskInfo(taskInfo));
    }
}
