// Stand-in for the Kingdee Cosmic platform: base of a schedule task.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.standin.schedule.TaskRegistry;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** Reports progress (0..100) to the task's state, when the task runs under the schedule service. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        TaskInfo info = TaskRegistry.current();
        if (info != null) {
            info.setProgress(progress);
            info.setDesc(desc);
        }
    }
}
