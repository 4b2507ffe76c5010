// Stand-in for the platform: pushes a background task's progress to the client's progress page; records what it pushed.
package kd.bos.schedule.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {

    /** One push to the client: the task state (a copy) and the form actions sent with it. */
    public static class Feedback {
        private final TaskInfo taskInfo;
        private final List<Map<String, Object>> actions;

        Feedback(TaskInfo taskInfo, List<Map<String, Object>> actions) {
            this.taskInfo = taskInfo;
            this.actions = actions;
        }

        public TaskInfo getTaskInfo() {
            return taskInfo;
        }

        public List<Map<String, Object>> getActions() {
            return actions;
        }
    }

    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();
    private static final Map<String, List<Feedback>> FEEDBACKS = new ConcurrentHashMap<>();

    /** Registers a task with the progress page that shows it (done when the page opens). */
    public static void addTask(String taskId, String progressPageId) {
        PROGRESS_PAGES.put(taskId, progressPageId);
    }

    public static boolean isExistTask(String taskId) {
        return taskId != null && PROGRESS_PAGES.containsKey(taskId);
    }

    public static String getProgressPageId(String taskId) {
        return taskId == null ? null : PROGRESS_PAGES.get(taskId);
    }

    public static void feedbackProgress(JobFormInfo jobFormInfo, TaskInfo taskInfo, List<Map<String, Object>> actions) {
        FEEDBACKS.computeIfAbsent(String.valueOf(taskInfo.getId()), k -> Collections.synchronizedList(new ArrayList<>()))
                .add(new Feedback(new TaskInfo(taskInfo), actions));
    }

    /** What was pushed for the task, oldest first. */
    public static List<Feedback> getFeedbacks(String taskId) {
        List<Feedback> list = FEEDBACKS.get(taskId);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }
}
