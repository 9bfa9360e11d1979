// Stand-in for the Kingdee Cosmic platform: the job dispatcher; the stand-in runs the job's task in this process.
package kd.bos.schedule.server;

import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.standin.schedule.TaskRegistry;

public class JobDispatcherProxy implements JobDispatcher {

    @Override
    public void dispatch(JobInfo jobInfo) {
        TaskRegistry.start(jobInfo);
    }
}
