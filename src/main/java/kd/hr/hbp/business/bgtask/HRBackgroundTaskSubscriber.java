/*
 * Runs on its own thread and polls the state of one background task every few seconds until the
 * task ends, times out or the thread is interrupted. Each round reads the state from the schedule
 * service or from the business-task result, chosen by a flag fixed in the constructor. A changed
 * state is pushed to the client progress bar. compareTaskInfo keeps the last seen state and the
 * time it changed, and the timeout is measured from that time. When the task ends, closeCallBack
 * may build an action for the parent page that goes out with the final progress, and the task is
 * then closed through the helper with its final status.
 */
package kd.hr.hbp.business.bgtask;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * 后台操作进度查询 业务逻辑类
 */
public class HRBackgroundTaskSubscriber implements Runnable {
	private Log log = LogFactory.getLog(HRBackgroundTaskSubscriber.class);
	/**
	 * Default poll interval in seconds, used when the system property is blank or outside 1 to 10.
	 */
	private static final int DEFCIRCLEINTEVAL = 2;
	private RequestContext rc;
	private JobFormInfo jobFormInfo;
	private String taskId;
	private boolean useBizTask;
	/**
	 * Last state seen and when it last changed; lastTime stays null until compareTaskInfo first
	 * records a state.
	 */
	private TaskInfo lastTaskInfo;
	private Date lastTime;

	public JobFormInfo getJobFormInfo() {
		return jobFormInfo;
	}

	public String getTaskId() {
		return taskId;
	}

	public int getCircleInteval() {
		// Read on each call and taken as seconds, e.g. "5" gives 5 and "30" falls back to 2; a
		// non-numeric value makes parseInt throw.
		Object circleInteval = System.getProperty("backgroundtask.querytask.inteval");
		if (StringUtils.isBlank(circleInteval)) {
			return DEFCIRCLEINTEVAL;
		}
		int inteval = Integer.parseInt(circleInteval.toString());
		if (inteval <= 10 && inteval >= 1) {
			return inteval;
		}
		return DEFCIRCLEINTEVAL;

	}

	public HRBackgroundTaskSubscriber(RequestContext rc, JobFormInfo jobFormInfo, String taskId) {
		this.rc = rc;
		this.jobFormInfo = jobFormInfo;
		this.taskId = taskId;
		this.useBizTask = HRBackgroundTaskHelper.getInstance().getUseBizTask(jobFormInfo);
	}

	@Override
	public void run() {
		// Installs a copy of the captured context on this worker thread before any service call is
		// made.
		RequestContext.copyAndSet(rc);
		// Any throwable from the polling loop ends in a FAILED report to the client, with the
		// exception message or its class name.
		try {
			execute();
		} catch (Throwable exp) {
			this.log.error(exp);
			String name = this.getJobFormInfo().getJobInfo().getName();
			TaskInfo taskInfo = new TaskInfo();
			taskInfo.setId(this.getTaskId());
			taskInfo.setStatus("FAILED");
			taskInfo.setDesc(String.format(Locale.ROOT,
					ResManager.loadKDString("%1$s：出错，%2$s。", "HRBackgroundTaskSubscriber_1", "hrmp-hbp-business",
							new Object[0]),
					name, StringUtils.isBlank(exp.getMessage()) ? exp.getClass().getSimpleName() : exp.getMessage()));
			TaskClientProxy.feedbackProgress(this.getJobFormInfo(), taskInfo, null);
		}

	}

	public void execute() {
		// getTimeout is treated as seconds.
		long timeout_MS = 1000 * this.getJobFormInfo().getTimeout();
		long circleInteval_MS = this.getCircleInteval() * 1000;
		long beginat_MS = System.currentTimeMillis();
		String name = this.getJobFormInfo().getJobInfo().getName();
		while (!Thread.currentThread().isInterrupted()) {
			// sleep subtracts the time spent in the last round, so rounds start about one interval
			// apart; the first round waits almost the full interval.
			sleep(circleInteval_MS, beginat_MS);
			beginat_MS = System.currentTimeMillis();
			TaskInfo taskInfo = null;
			if (!useBizTask) {
				taskInfo = ScheduleServiceHelper.queryTask(this.getTaskId());
			} else {
				TaskResult taskResult = HRBackgroundTaskHelper.getInstance().getBizTaskResult(this.getTaskId());
				taskInfo = taskResult.getTaskInfo();
			}
			// 任务状态为空，则为异常
			if (taskInfo == null) {
				taskInfo = new TaskInfo();
				taskInfo.setId(this.getTaskId());
				taskInfo.setStatus("FAILED");
				taskInfo.setDesc(String.format(Locale.ROOT,
						ResManager.loadKDString("%s：任务状态获取失败。", "HRBackgroundTaskHelper_1", "hrmp-hbp-business",
								new Object[0]),
						name));
				// 将异常信息写入endtask
				HRBackgroundTaskHelper.getInstance().feedbackStatus(taskInfo.getId(), taskInfo.getStatus(),
						taskInfo.getDesc(), null);
				HRBackgroundTaskHelper.getInstance().endTask(this.getTaskId(), "FAILED");
			}
			// 任务结束
			if (taskInfo.isTaskEnd()) {
				// null here means only the progress is sent, with no parent-page action.
				List<Map<String, Object>> formActions = this.closeCallBack(taskInfo);
				TaskClientProxy.feedbackProgress(this.getJobFormInfo(), taskInfo, formActions);
				String status = taskInfo.getStatus();
				HRBackgroundTaskHelper.getInstance().endTask(this.getTaskId(), status);
				break;
			} else {
				// 任务未结束，比较两次任务状态，如果不同反馈前端进度条
				if (this.compareTaskInfo(taskInfo)) {
					TaskClientProxy.feedbackProgress(this.getJobFormInfo(), taskInfo, null);
				}
				// 任务未结束，而且超过设置的超时时间，则终止任务
				else {
					// Timeout counts from the last change, not from the start: with a 60 s
					// timeout, a task whose progress has not moved for more than 60 s is stopped,
					// whatever its total run time.
					long offset_MS = System.currentTimeMillis() - this.lastTime.getTime();
					if (offset_MS > timeout_MS) {
						// The polled state is replaced by a new TaskInfo for this id, filled by
						// the helper for TIMEOUT, then sent to the client and recorded.
						taskInfo = new TaskInfo();
						taskInfo.setId(this.getTaskId());
						HRBackgroundTaskHelper.getInstance().buildTaskInfo(taskInfo, name, "TIMEOUT");
						// 将超时信息，反馈前端进度条
						TaskClientProxy.feedbackProgress(this.getJobFormInfo(), taskInfo, null);
						HRBackgroundTaskHelper.getInstance().feedbackStatus(taskInfo.getId(), taskInfo.getStatus(),
								taskInfo.getDesc(), null);
						// 将超时信息写入endtask
						HRBackgroundTaskHelper.getInstance().endTask(this.getTaskId(), "TIMEOUT");
						break;
					}
				}

			}

		}
	}

	/**
	 * 组装closecallback 返回客户端action
	 */
	private List<Map<String, Object>> closeCallBack(TaskInfo taskInfo) {
		// 判断任务是否还存在 如果不存在 则不触发父页面操作
		if (!TaskClientProxy.isExistTask(this.getTaskId())) {
			return null;
		}
		String progressPageId = TaskClientProxy.getProgressPageId(getTaskId());
		if (StringUtils.isNotBlank(progressPageId)) {
			IFormView progressView = SessionManager.getCurrent().getViewNoPlugin(progressPageId);
			// 进度页面仍存在则不触发父页面操作。
			if (progressView != null) {
				return null;
			}
		}
		// No registered callback means the parent page has nothing to run.
		if (this.getJobFormInfo().getCloseCallBack() == null) {
			return null;
		}

		Map<String, String> returnData = HRBackgroundTaskHelper.getInstance().packageReturnResult(taskInfo);
		if (returnData == null) {
			return null;
		}

		FormShowParameter parentViewParameter = SessionManager.getCurrent()
				.getFormShowParameter(this.getJobFormInfo().getParentPageId());
		if (parentViewParameter == null) {
			return null;
		}

		// The callback is run in the parent page's service app. The returned actions are wrapped
		// in one sendDynamicFormAction keyed by the parent page id, so the client applies them to
		// that page.
		CloseCallBackWraper closeCallBackWraper = new CloseCallBackWraper(this.getJobFormInfo().getParentPageId(),
				this.getJobFormInfo().getCloseCallBack(), null, false);

		closeCallBackWraper.setReturnData(returnData);
		List<Object> acts = DispatchServiceHelper.invokeBOSService(parentViewParameter.getServiceAppId(),
				"FormService", "closeCallBack", new Object[]{closeCallBackWraper});

		if (acts != null) {
			Map<String, Object> arg = Maps.newHashMap();
			arg.put("pageId", this.getJobFormInfo().getParentPageId());
			arg.put("actions", acts);
			List<Object> paras = new ArrayList<Object>();
			paras.add(arg);
			Map<String, Object> sendParentViewAction = Maps.newHashMap();
			sendParentViewAction.put("a", "sendDynamicFormAction");
			sendParentViewAction.put("p", paras);
			List<Map<String, Object>> list = new ArrayList();
			list.add(sendParentViewAction);
			return list;
		}
		return null;
	}

	/**
	 * Returns true when the state differs from the last one and then stores it with the current
	 * time. Status, desc, data and progress are compared.
	 */
	private boolean compareTaskInfo(TaskInfo taskInfo) {
		if (null == taskInfo && null == this.lastTaskInfo) {
			return false;
		}
		if (null == this.lastTaskInfo) {
			this.lastTaskInfo = taskInfo;
			this.lastTime = new Date();
			return true;
		} else if (null == taskInfo) {
			this.lastTaskInfo = null;
			this.lastTime = new Date();
			return true;
		}

		boolean equals = StringUtils.equals(taskInfo.getStatus(), this.lastTaskInfo.getStatus())
				&& StringUtils.equals(taskInfo.getDesc(), this.lastTaskInfo.getDesc())
				&& StringUtils.equals(taskInfo.getData(), this.lastTaskInfo.getData())
				&& taskInfo.getProgress() == this.lastTaskInfo.getProgress();
		if (!equals) {
			this.lastTaskInfo = taskInfo;
			this.lastTime = new Date();
		}
		return !equals;
	}

	private void sleep(long circleInteval_MS, long beginat_MS) {
		long sleeptime = circleInteval_MS - (System.currentTimeMillis() - beginat_MS);
		// If the last round took longer than the interval, the next poll starts without waiting.
		if (sleeptime > 0) {
			try {
				Thread.sleep(sleeptime);
			} catch (InterruptedException e) {
				this.log.error(e);
				// The flag is kept so the polling loop stops after this round.
				Thread.currentThread().interrupt();
			}
		}

	}
}
