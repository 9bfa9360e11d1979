// Stand-in for the Kingdee Cosmic platform: the local schedule service: runs dispatched tasks on threads and keeps their state.
package kd.bos.standin.schedule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.standin.form.Host;
import kd.bos.threads.ThreadPools;

public final class TaskRegistry {

    private static final Log LOG = LogFactory.getLog(TaskRegistry.class);
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final ThreadLocal<TaskInfo> CURRENT = new ThreadLocal<>();

    private TaskRegistry() {
    }

    public static TaskInfo get(String taskId) {
        return TASKS.get(taskId);
    }

    /** The task that runs on this thread, or null. */
    public static TaskInfo current() {
        return CURRENT.get();
    }

    /** Registers the job's task and runs it on its own thread under a copy of the caller's context. */
    public static TaskInfo start(JobInfo job) {
        TaskInfo info = new TaskInfo(job.getTaskId(), job.getId());
        TASKS.put(info.getId(), info);
        ThreadPools.executeOnce("schedule-" + job.getNumber(), () -> run(job, info));
        return info;
    }

    private static void run(JobInfo job, TaskInfo info) {
        CURRENT.set(info);
        info.setStatus(TaskInfo.RUNNING);
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), job.getParams());
            info.setProgress(100);
            info.setStatus(TaskInfo.COMPLETED);
            Host.get().print("[task] " + job.getName() + " (" + job.getTaskClassname() + ") completed");
        } catch (Exception | LinkageError e) {
            LOG.error("task " + info.getId() + " (" + job.getTaskClassname() + ") failed", e);
            info.setDesc(e.getMessage());
            info.setStatus(TaskInfo.FAILURE);
            Host.get().print("[task] " + job.getName() + " (" + job.getTaskClassname() + ") failed: " + e.getMessage());
        } finally {
            CURRENT.remove();
        }
    }
}
