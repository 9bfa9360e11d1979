/*
 * Stores the records that track data-sync work and rebuilds cached status events. createSyncTask
 * saves a new preview task and returns its key. createSyncLog builds a log row from a
 * FAFWorkTaskMeta, linking it to that task id and to the scheme's datasource and model.
 * getCachedWorkTaskStatusEvent creates an event object from a JSON array whose first element is a
 * class name. The task is meant to be created first, because the log reads its id from the meta.
 */
package kd.macc.faf.helper;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.model.IWorkTaskTransLog;
import kd.macc.faf.enums.FAFStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.event.IWorkTaskStatusEvent;
import kd.macc.faf.util.IDataBeanUtil;
import kd.macc.faf.util.IDataValueUtil;

/**
 *
 * @description: 同步任务日志
 */
public class FAFSyncTaskLogHelper {

    private static final Log logger = LogFactory.getLog(FAFSyncTaskLogHelper.class);

    /**
     * The task is saved directly with status NEW, the current user as creator, and the task type's
     * numeric value stored as a string. The key is read only after the save, and the cast on the
     * next lines expects it to be a Long.
     */
    public static Long createSyncTask(Long dataSchemeId,String dataSchemeName,FAFWorkTaskTypeEnum taskType) {
        //「取数预览」
        DynamicObject syncTask = BusinessDataServiceHelper.newDynamicObject("pa_taskpreview");
        syncTask.set("syncdatascheme", dataSchemeId);
        syncTask.set("creator", RequestContext.get().getCurrUserId());
        syncTask.set("createtime", new Date());
        syncTask.set("status", FAFStatusEnum.NEW.getCodeString());
        syncTask.set("tasktype", String.valueOf(taskType.getValue()));
        syncTask.set("syncschemename", dataSchemeName);
        SaveServiceHelper.save(new DynamicObject[]{syncTask});

        Long taskId = (Long)syncTask.getPkValue();
        return taskId;
    }

    /**
     * This returns null when transLog is not a FAFWorkTaskMeta or when the save operation fails.
     * Otherwise it returns the log with its saved key set.
     */
    public static DynamicObject  createSyncLog(IWorkTaskTransLog<Long> transLog) {
        if (transLog instanceof FAFWorkTaskMeta) {
            FAFWorkTaskMeta meta = (FAFWorkTaskMeta) transLog;

            //「取数日志」
            DynamicObject syncLog = BusinessDataServiceHelper.newDynamicObject("pa_tasklog");

            syncLog.set("status", FAFStatusEnum.NEW.getCodeString());
            //关联「取数预览」的id
            syncLog.set("datasynctask", meta.getTaskId());
            syncLog.set("syncdatascheme", meta.getDataSchemeId());
            syncLog.set("syncschemename", meta.getDataSchemeName());
            QFilter syncParamIdFilter = new QFilter("id", "=", meta.getDataSchemeId());
            // Datasource and analysis model are copied from the scheme row. If no scheme matches
            // the id, both fields stay unset and the log is still saved.
            DynamicObject schemeParam = QueryServiceHelper.queryOne("pa_syncdataschema",
                    "datasource,analysismodel", syncParamIdFilter.toArray());

            //数据来源、分析模型
            if(schemeParam !=null){
                syncLog.set("datasource", schemeParam.getLong("dataSource"));
                syncLog.set("analysismodel", schemeParam.getLong("analysismodel"));
            }

            syncLog.set("tasktype", String.valueOf(meta.getTaskType().getValue()));
            syncLog.set("createtime", new Date());

            OperationServiceImpl operationService = new OperationServiceImpl();
            // The save goes through the "save" operation. Its OperationResult reports success and
            // errors, and both are used below.
            OperationResult saveSyncLogResult = operationService.localInvokeOperation("save",
                    new DynamicObject[]{syncLog}, OperateOption.create());

            // Error details are written only when info logging is enabled. Otherwise a failed save
            // shows up only as the null return.
            if (logger.isInfoEnabled()) {
                logger.info(String.format("新增同步任务日志: %s", saveSyncLogResult.isSuccess()));
                if(!saveSyncLogResult.isSuccess()){
                    List<OperateErrorInfo> allErrorInfo = saveSyncLogResult.getAllErrorInfo();
                    StringBuilder sb = new StringBuilder();
                    for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                        sb.append(operateErrorInfo.toString());
                    }
                    logger.info(String.format("新增同步任务日志错误日志: %s", sb.toString()));
                }
            }

            if (saveSyncLogResult.isSuccess()) {
                // The first success key is parsed through its string form. For example, a key
                // whose string is "123" becomes 123L, which is then set as "id" on the returned
                // object.
                Long logId = Long.parseLong(saveSyncLogResult.getSuccessPkIds().get(0).toString());
                syncLog.set("id", logId);
                return syncLog;
            }
        }
        return null;
    }

    public static IWorkTaskStatusEvent getCachedWorkTaskStatusEvent(String cacheStatusStr) {
        JSONArray jsonArray = IDataValueUtil.toJSONArray(cacheStatusStr);
        // A null or empty array yields no event.
        if (jsonArray == null || jsonArray.isEmpty()) {
            return null;
        } else {
            String className = String.valueOf(jsonArray.get(0));
            Class<?> clazz = IDataBeanUtil.getClassByName(className);
            // The class is looked up by the name in element 0. The whole array, including that
            // name, is passed to the instance factory.
            return (IWorkTaskStatusEvent)IDataBeanUtil.getClassNewInstance(clazz, jsonArray);
        }
    }

}
