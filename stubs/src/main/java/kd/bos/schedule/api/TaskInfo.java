// Stand-in for the platform: the state of a scheduled (background) task as the schedule reports it.
package kd.bos.schedule.api;

import java.io.Serializable;

public class TaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String status;
    private String desc;
    private String data;
    private int progress;

    public TaskInfo() {
    }

    /** A copy of the given task state. */
    public TaskInfo(TaskInfo other) {
        this.id = other.id;
        this.status = other.status;
        this.desc = other.desc;
        this.data = other.data;
        this.progress = other.progress;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** True for the end states: COMPLETED, FAILED, TIMEOUT and ABORTED. */
    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status) || "TIMEOUT".equals(status)
                || "ABORTED".equals(status);
    }
}
