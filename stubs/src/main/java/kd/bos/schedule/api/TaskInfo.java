// Stand-in for the Kingdee Cosmic platform: the state of one running (or finished) schedule task.
package kd.bos.schedule.api;

import java.io.Serializable;

public class TaskInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SCHEDULED = "SCHEDULED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILURE = "FAILURE";

    private final String id;
    private final String jobId;
    private volatile String status = SCHEDULED;
    private volatile int progress;
    private volatile String desc;

    public TaskInfo(String id, String jobId) {
        this.id = id;
        this.jobId = jobId;
    }

    public String getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILURE.equals(status);
    }
}
