// Stand-in for the Kingdee Cosmic platform: the user's list of background tasks.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public final class TaskClientProxy {

    private static final Map<String, JobFormInfo> TASKS = new ConcurrentHashMap<>();

    private TaskClientProxy() {
    }

    public static boolean isExistTask(String taskId) {
        return TASKS.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TASKS.put(taskInfo != null ? taskInfo.getId() : jobFormInfo.getJobInfo().getTaskId(), jobFormInfo);
    }
}
