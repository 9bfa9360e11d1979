// Stand-in for the Kingdee Cosmic platform: schedule service look-ups.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.TaskInfo;
import kd.bos.standin.schedule.TaskRegistry;

public final class ScheduleServiceHelper {

    private ScheduleServiceHelper() {
    }

    public static TaskInfo queryTask(String taskId) {
        return TaskRegistry.get(taskId);
    }
}
