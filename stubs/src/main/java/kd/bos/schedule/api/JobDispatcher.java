// Stand-in for the Kingdee Cosmic platform: dispatches a job to the schedule service.
package kd.bos.schedule.api;

public interface JobDispatcher {

    void dispatch(JobInfo jobInfo);
}
