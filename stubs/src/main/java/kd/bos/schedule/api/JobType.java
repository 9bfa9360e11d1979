// Stand-in for the Kingdee Cosmic platform: kinds of schedule jobs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
