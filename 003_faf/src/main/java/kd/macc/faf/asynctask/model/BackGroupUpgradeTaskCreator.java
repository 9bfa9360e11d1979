/*
 * Starts one background upgrade job per analysis system. The caller passes a map from system id to
 * the model ids to upgrade, and the settings for all those systems are loaded from cache in one
 * call. For each entry, a realtime job running ModelUpgradeProcessTask is built from that system's
 * number, name and model ids. The job is then dispatched and, if it is not listed yet, added to
 * the launching page's background task list with a monitor thread watching it.
 */
package kd.macc.faf.asynctask.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobDispatcher;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.schedule.server.JobDispatcherProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;

public class BackGroupUpgradeTaskCreator {

    public static void createBackGroundModelUpgradeTask(IFormView view,
                                                        Map<Long, List<Long>> toUpgradeSystemModelsMap) {
        // create multi tasks for each system for model upgrade.
        Map<Object, DynamicObject> systemIdMap = BusinessDataServiceHelper.loadFromCache
                (toUpgradeSystemModelsMap.keySet().toArray(), "pa_anasystemsetting");

        // Jobs are built and dispatched one system at a time in map iteration order, so an
        // exception from one dispatch ends the loop and later systems get no job.
        for (Map.Entry<Long, List<Long>> systemIdAndModelIdsEntry : toUpgradeSystemModelsMap.entrySet()) {
            Long systemId = systemIdAndModelIdsEntry.getKey();
            List<Long> modelIdsOfSystem = systemIdAndModelIdsEntry.getValue();
            // The setting is looked up by the same key, so each key is expected to be found by the
            // cache load above; a missing one would leave null here for the getString calls below.
            JobFormInfo jobFormInfo = createJobFormInfoBySystem(view, systemIdMap.get(systemId), modelIdsOfSystem);
            dispatchAndDoBackgroundTask(view, jobFormInfo);
        }
    }

    private static JobFormInfo createJobFormInfoBySystem(IFormView view,
                                                         DynamicObject systemDyObj,
                                                         List<Long> modelIdsOfSystem) {
        JobInfo jobInfo = new JobInfo();
        // The job id is a fresh UUID, while the task id comes from the database global id
        // generator; the task id is what the background list and the status query below use.
        jobInfo.setId(UUID.randomUUID().toString());

        jobInfo.setTaskId(String.valueOf(DB.genGlobalLongId()));
        jobInfo.setAppId("faf");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setNumber(systemDyObj.getString("number"));
        jobInfo.setName(systemDyObj.getString("name"));
        jobInfo.setTaskClassname(ModelUpgradeProcessTask.class.getName());

        HashMap<String, Object> jobInfoParam = new HashMap<>();
        // The task id is repeated in the params so the running task can see its own id, and the
        // language is taken from the current request because the job runs outside it.
        jobInfoParam.put("task_id", jobInfo.getTaskId());
        jobInfoParam.put("ana_system_id", systemDyObj.getLong("id"));
        jobInfoParam.put("ana_model_ids", modelIdsOfSystem);
        jobInfoParam.put("lang", RequestContext.get().getLang().toString());
        jobInfo.setParams(jobInfoParam);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // Allowing background running and linking the parent and root page ids lets the platform
        // attach this job to the launching page.
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setParentPageId(view.getPageId());
        jobFormInfo.setRootPageId(view.getFormShowParameter().getRootPageId());
        return jobFormInfo;
    }

    private static void dispatchAndDoBackgroundTask(IFormView view, JobFormInfo jobFormInfo) {
        JobDispatcher jobDispatcher = new JobDispatcherProxy();
        jobDispatcher.dispatch(jobFormInfo.getJobInfo());
        String taskId = jobFormInfo.getJobInfo().getTaskId();
        // Queried after dispatch so that the task record exists for the list entry added below.
        TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
        // Update the background task list if task is not in the list.
        if (!TaskClientProxy.isExistTask(taskId)) {
            TaskClientProxy.addTask(view, jobFormInfo, taskInfo);
            BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), jobFormInfo, taskId);
            // The subscriber is given the current RequestContext, so the monitor thread works with
            // the caller's context.
            ThreadPools.executeOnce("FAFModelUpgrade-background-monitor", subscriber);
        }
    }

}
