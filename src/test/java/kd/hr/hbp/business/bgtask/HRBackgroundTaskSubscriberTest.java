/*
 * Runs the background task subscriber in the test thread and checks the feedbacks it pushes to the
 * task's client. For a running task there is one feedback per progress change, ending with the
 * final status. For a task the scheduler holds no status for, there is a single FAILED feedback;
 * the same status is stored as the biz task result and handed to the parent page's form service
 * through the close callback. run() keeps polling until the task has ended, so every assertion
 * reads the full result after it returns.
 */
package kd.hr.hbp.business.bgtask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

class HRBackgroundTaskSubscriberTest {

    /**
     * The subscriber reads its polling interval from this system property. It is set only for this
     * class and cleared afterwards so other tests keep the default.
     */
    private static final String INTERVAL = "backgroundtask.querytask.inteval";

    @BeforeAll
    static void pollEverySecond() {
        System.setProperty(INTERVAL, "1");
    }

    @AfterAll
    static void restoreInterval() {
        System.clearProperty(INTERVAL);
    }

    /**
     * The second test turns useBizTask on and reads the stored biz task result back; the first
     * test leaves it off.
     */
    private static JobFormInfo job(boolean useBizTask) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setName("Import staff");
        jobInfo.getParams().put("useBizTask", useBizTask);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setTimeout(60);
        return jobFormInfo;
    }

    /**
     * Saves a task snapshot to the schedule service, which is where the subscriber reads status
     * and progress on each poll.
     */
    private static void report(String taskId, String status, int progress) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(taskId);
        taskInfo.setStatus(status);
        taskInfo.setProgress(progress);
        ScheduleServiceHelper.saveTask(taskInfo);
    }

    @Test
    void pushesEachProgressChangeAndEndsWithTheTaskStatus() throws Exception {
        // The 10 % snapshot exists before the subscriber starts, so its first poll already yields
        // the first expected feedback.
        report("task-progress", "RUNNING", 10);
        // The task runs on: 60 % after 1.5 s, done after 2.5 s. The subscriber polls every second.
        Thread task = new Thread(() -> {
            try {
                Thread.sleep(1500);
                report("task-progress", "RUNNING", 60);
                Thread.sleep(1000);
                report("task-progress", "COMPLETED", 100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        task.start();

        // run() only returns after it has seen COMPLETED, so join merely waits for the task thread
        // to finish its last sleep-free step.
        new HRBackgroundTaskSubscriber(new RequestContext(), job(false), "task-progress").run();
        task.join();

        List<TaskInfo> pushed = TaskClientProxy.getFeedbacks("task-progress").stream()
                .map(TaskClientProxy.Feedback::getTaskInfo).collect(Collectors.toList());
        // Polls at about 0, 1, 2 and 3 s read 10, 10, 60 and 100, so the repeated 10 pushes
        // nothing and exactly three feedbacks remain.
        assertEquals(List.of(10, 60, 100), pushed.stream().map(TaskInfo::getProgress).collect(Collectors.toList()));
        assertEquals("COMPLETED", pushed.get(2).getStatus());
    }

    /** The parent page's form service: it takes the close callback and answers with the page's actions. */
    public static class FormService {
        /**
         * Kept so the test can check the return data the subscriber passed back.
         */
        CloseCallBackWraper received;

        public List<Object> closeCallBack(CloseCallBackWraper wraper) {
            received = wraper;
            // The returned list comes back in the pushed feedback as the actions for the parent
            // page, checked at the end.
            return List.of("refresh");
        }
    }

    @Test
    void taskWithoutStatusEndsFailedAndCallsTheParentPageBack() {
        JobFormInfo job = job(true);
        job.setParentPageId("parent-page");
        job.setCloseCallBack(new CloseCallBack("ImportPlugin", "import_done"));
        // The progress page has been closed, the parent page is open in app "hbp".
        TaskClientProxy.addTask("task-unknown", "progress-page");
        FormShowParameter parentParameter = new FormShowParameter();
        parentParameter.setServiceAppId("hbp");
        // The session's view for the parent page answers getPageId with its id and every other
        // method with the show parameter. That parameter carries app id hbp, matching the form
        // service registered under bos.hbp.
        SessionManager.getCurrent().put((IFormView) Proxy.newProxyInstance(IFormView.class.getClassLoader(),
                new Class<?>[] {IFormView.class},
                (proxy, method, args) -> "getPageId".equals(method.getName()) ? "parent-page" : parentParameter));
        FormService formService = new FormService();
        DispatchServiceHelper.register("bos.hbp", "FormService", formService);

        new HRBackgroundTaskSubscriber(new RequestContext(), job, "task-unknown").run();

        List<TaskClientProxy.Feedback> pushed = TaskClientProxy.getFeedbacks("task-unknown");
        assertEquals(1, pushed.size());
        assertEquals("FAILED", pushed.get(0).getTaskInfo().getStatus());
        // FAILED is stored as the biz task result as well, because this job set useBizTask.
        assertEquals("FAILED", HRBackgroundTaskHelper.getInstance().getBizTaskResult("task-unknown").getTaskInfo().getStatus());
        assertEquals("FAILED", ((Map<?, ?>) formService.received.getReturnData()).get("status"));
        // The single feedback carries one sendDynamicFormAction whose parameter forwards the form
        // service's actions to the parent page id.
        Map<String, Object> action = pushed.get(0).getActions().get(0);
        assertEquals("sendDynamicFormAction", action.get("a"));
        assertEquals(List.of(Map.of("pageId", "parent-page", "actions", List.of("refresh"))), action.get("p"));
    }
}
