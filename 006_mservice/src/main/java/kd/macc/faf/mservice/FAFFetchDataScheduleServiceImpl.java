/*
 * Builds background work tasks for analysis models and hands them to the shared
 * IDataWorkTaskManager. The sync-data entry point walks each sync parameter object and skips it
 * when the optional period check fails or when the model has no enabled data scheme or no table
 * number. Each remaining object gets a saved pa_taskpreview record and becomes one
 * query-summary-calculate group task, and all of these are submitted together under one sequence
 * task group. The summary, lazy-calculate and summary-calculate methods each load the model from
 * cache, build a meta through createMeta and submit one task. Table create/drop and complement
 * requests go straight to helper classes.
 */
package kd.macc.faf.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.task.IDataAbstractWorkTask;
import kd.macc.faf.engine.task.IDataWorkTaskManager;
import kd.macc.faf.engine.task.impl.FAFDataMangerSequenceWorkTaskGroup;
import kd.macc.faf.engine.task.impl.FAFWorkTaskFactory;
import kd.macc.faf.enums.FAFStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.service.FAFFetchDataScheduleServiceHelper;
import kd.macc.faf.service.PeriodServiceHelper;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.FAFTableUtil;

public class FAFFetchDataScheduleServiceImpl implements FAFFetchDataScheduleService {
    private static final Log logger = LogFactory.getLog(FAFFetchDataScheduleServiceImpl.class);


    @Override
    public void createManageDataTask(Map<Object, DynamicObject> syncDataParamMap) {
        // The group is built before the loop and submitted after it, so it is submitted even when
        // every entry was skipped and no sub-task was added.
        FAFDataMangerSequenceWorkTaskGroup dataManageTask = createManageDataTask();
        // Only the map's values are read; the keys play no part in building tasks.
        for (DynamicObject syncParamDynamicObject : syncDataParamMap.values()) {
            // 需要校验期间时，期间校验不通过则跳过
            if (FAFAnalysisModelHelper.validatePrePeriodStatus(syncParamDynamicObject.getLong("model_id"))
                    && !processPeriodFiltering(syncParamDynamicObject)) {
                continue;
            }
            // The enabled scheme is queried here and again inside createDataTask, which also
            // returns null when no scheme is found; that null is why the addSubTask call below is
            // guarded.
            if (!queryBeforeValidate(syncParamDynamicObject.getLong("model_id")))
                continue;
            IDataAbstractWorkTask dataTask = createDataTask(syncParamDynamicObject);
            if (dataTask != null) {
                dataManageTask.addSubTask(dataTask);
            }
        }
        // A single submit covers all sub-tasks, which run inside the sequence group rather than as
        // separate submissions.
        IDataWorkTaskManager.getInstance().submit(dataManageTask);
    }

    /**
     * 前置验证
     */
    private boolean queryBeforeValidate(long analysisModelId){

        // Returns true only when an enabled pa_syncdataschema row points at the model and the
        // freshly loaded pa_analysismodel has a non-empty tablenumber. Either one missing makes
        // the caller skip the entry.
        QFilter modelFilter = new QFilter("analysismodel","=",analysisModelId);
        QFilter enableFilter = new QFilter("enable","=","1");
        // 根据模型获取数据方案
        DynamicObject schemeDyn = QueryServiceHelper.queryOne("pa_syncdataschema","id,name",
                new QFilter[]{modelFilter,enableFilter});

        DynamicObject analysisModel = BusinessDataServiceHelper
                .loadSingle(analysisModelId,"pa_analysismodel");
        String tableNumber = analysisModel.getString("tablenumber");

        if(schemeDyn != null && StringUtils.isNotEmpty(tableNumber)){
            return true;
        }
        return false;
    }

    /**
     * Returns false when no period filter can be built from the parameters, when no period record
     * matches that filter, or when the period/org check fails. Control records are created only
     * after a passing check, and an error while creating them is logged and swallowed, so the
     * method still returns true in that case.
     */
    private boolean processPeriodFiltering(DynamicObject syncParamDynamicObject){

        long systemId = syncParamDynamicObject.getLong("system_id");
        long modelId = syncParamDynamicObject.getLong("model_id");
        DynamicObjectCollection orgColDy = syncParamDynamicObject.getDynamicObjectCollection("org");
        // Organisation ids come from the multi-value org entry, one id per row in its fbasedataid
        // reference.
        List<Long> orgIdSet = orgColDy.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toList());
        String periodBaseData = syncParamDynamicObject.getString("periodbasedata");
        // The list ends up holding exactly one id, the period matched by the filter below.
        List<Long> periodIdSet = new ArrayList<>(4);
        //过滤期间
        QFilter filter = FAFAnalysisModelHelper.getPeriodQFilterInSyncParam(syncParamDynamicObject);
        logger.info(String.format("processPeriodFiltering - getPeriodQFilterInSyncParam, filter:%s",filter));
        if (filter == null){
            return false;
        }
        // Only the id field is loaded, from the period form named by periodbasedata, so the filter
        // must identify a single period.
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(periodBaseData,"id",new QFilter[]{filter});
        if (dy == null){
            return false;
        }
        periodIdSet.add(dy.getLong("id"));
        //校验是否开启(已开启)
        boolean flag = PeriodServiceHelper.checkPeriodOrgList(modelId, orgIdSet, periodIdSet, true);
        logger.info(String.format("batchCheckPeriod, flag:%b",flag));
        //校验通过后创建期间控制记录
        if (flag){
            try {
                PeriodServiceHelper.batchCreateCtrlRecord(systemId, modelId, orgIdSet, periodIdSet, periodBaseData);
            }catch (Exception exception){
                logger.error(String.format("PeriodServiceHelper#batchCreateCtrlRecord occur an error: %s",exception.getMessage()), exception);
            }
        }
        return flag;
    }

    /**
     * The three model-level task methods differ only in the task type passed to createMeta and to
     * the factory; each submits a single standalone task with the final factory flag false.
     */
    @Override
    public void summaryModelTask(Long analysisModelId) {
        DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        FAFWorkTaskMeta meta = this.createMeta(analysisModelObj, FAFWorkTaskTypeEnum.SUMMARY_MODEL_TASK);
        IDataAbstractWorkTask summaryTask = FAFWorkTaskFactory.createPAWorkTask(FAFWorkTaskTypeEnum.SUMMARY_MODEL_TASK.getValue(),meta,false);
        IDataWorkTaskManager.getInstance().submit(summaryTask);
    }

    @Override
    public void calculateModelLazyTask(Long analysisModelId) {
        DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        FAFWorkTaskMeta meta = this.createMeta(analysisModelObj, FAFWorkTaskTypeEnum.CALCULATE_MODEL_LAZY_TASK);
        IDataAbstractWorkTask calTask =
                FAFWorkTaskFactory.createPAWorkTask(FAFWorkTaskTypeEnum.CALCULATE_MODEL_LAZY_TASK.getValue(),meta,false);
        IDataWorkTaskManager.getInstance().submit(calTask);
    }

    @Override
    public void summaryCalculateModeTask(Long analysisModelId) {
        DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        FAFWorkTaskMeta meta = this.createMeta(analysisModelObj, FAFWorkTaskTypeEnum.SUMMARY_CALCULATE_MODEL_Task);
        IDataAbstractWorkTask sumCalTask =
                FAFWorkTaskFactory.createPAWorkTask(FAFWorkTaskTypeEnum.SUMMARY_CALCULATE_MODEL_Task.getValue(),meta,false);
        IDataWorkTaskManager.getInstance().submit(sumCalTask);
    }

    @Override
    public boolean createTableTask(Long anaModId, String tableNumber, String tableName, Boolean reCreate) {
        // Creating and dropping share one utility method; the task type argument selects the
        // action, and the other arguments, reCreate included, pass through unchanged.
        return FAFTableUtil.createOrDropTable(anaModId,FAFWorkTaskTypeEnum.Create_Table_Task, tableNumber, tableName, reCreate);
    }

    @Override
    public boolean dropTableTask(Long anaModId, String tableNumber, String tableName, Boolean reCreate) {
        return FAFTableUtil.createOrDropTable(anaModId,FAFWorkTaskTypeEnum.Drop_Table_Task, tableNumber, tableName, reCreate);
    }

    @Override
    public void createComplementTask(Long anaModId, Set<Long> orgIdSet, String periodBaseData, Set<Long> periodIdSet) {
        FAFFetchDataScheduleServiceHelper.createComplementTask(anaModId, orgIdSet, periodBaseData, periodIdSet);
    }

    /**
     * The entity number is derived from the model's tablenumber through AnalysisModelUtil, and the
     * task id is the current time in milliseconds, unlike createDataTask, which uses a saved
     * record's key.
     */
    private FAFWorkTaskMeta createMeta(DynamicObject analysisModelObj,FAFWorkTaskTypeEnum taskType){
        String tableNumber = analysisModelObj.getString("tablenumber");
        String tableName = analysisModelObj.getString("tablename");
        String entityNumber = AnalysisModelUtil.buildEntityNumber(tableNumber);
        Long taskId = System.currentTimeMillis();
        Long analysisModelId = analysisModelObj.getLong("id");
        return new FAFWorkTaskMeta(entityNumber,taskId,analysisModelId,taskType,true,tableNumber,tableName);
    }

    // 创建数据处理任务组
    private FAFDataMangerSequenceWorkTaskGroup createManageDataTask() {
        // The group key is "Manage_" followed by the current millisecond count; null is passed as
        // the second constructor argument.
        String taskKey = "Manage_" + System.currentTimeMillis();
        return new FAFDataMangerSequenceWorkTaskGroup(taskKey, null);
    }
    /**
     * Parses the parameters into a DataExtractingDTO, then finds the enabled data scheme and
     * returns null if there is none. Next it saves a new pa_taskpreview record whose primary key
     * becomes the meta's task id. The lock key comes from DLockHelper for the model id, so tasks
     * for the same model share one key.
     */
    private IDataAbstractWorkTask createDataTask(DynamicObject syncParamDynamicObject) {
        DataExtractingDTO dataExtractingDTO = DataExtractingDTO.parseSyncDataParam(syncParamDynamicObject);
        DynamicObject dataScheme = getDataScheme(syncParamDynamicObject);
        if (dataScheme == null)
            return null;
        DynamicObject syncLog = getSyncLog(dataScheme);
        Long modelId = syncParamDynamicObject.getLong("model.id");
        Long dataSchemeId = dataScheme.getLong("id");
        String dataSchemeName = dataScheme.getString("name");
        // The preview record has already been saved by getSyncLog, so its primary key is available
        // here for the cast to Long.
        Long syncLogId = (Long)syncLog.getPkValue();
        String lockKey = DLockHelper.getKey(modelId);
        // The meta is tagged with the query-summary-calculate group type, while the preview record
        // saved earlier stores the DB-data-sync group type in its tasktype field.
        FAFWorkTaskMeta paWorkTaskMeta = new FAFWorkTaskMeta(lockKey, syncLogId, modelId,
                FAFWorkTaskTypeEnum.QUERY_SUMMARY_CALCULATE_MODEL_Group_Task, false, dataSchemeId, dataSchemeName, dataExtractingDTO);
        return FAFWorkTaskFactory.createPAWorkTask(FAFWorkTaskTypeEnum.QUERY_SUMMARY_CALCULATE_MODEL_Group_Task.getValue(), paWorkTaskMeta, true);
    }

    /**
     * Uses the same model and enabled filters as queryBeforeValidate, but reads the model id
     * through the model.id path.
     */
    private DynamicObject getDataScheme(DynamicObject syncParamDynamicObject){
        Long modelId = syncParamDynamicObject.getLong("model.id");
        QFilter modelFilter = new QFilter("analysismodel","=",modelId);
        QFilter enableFilter = new QFilter("enable","=","1");
        // 根据模型获取数据方案
        return QueryServiceHelper.queryOne("pa_syncdataschema","id,name",
                new QFilter[]{modelFilter,enableFilter});
    }
    /**
     * Creates and saves a task preview record in NEW status for the given scheme. It is stamped
     * with the current user and time, and its tasktype holds the numeric enum value converted to a
     * string.
     */
    private DynamicObject getSyncLog(DynamicObject dataSchemeDynamicObject) {
        //新增数据拉取事务状态记录
        DynamicObject syncTask = BusinessDataServiceHelper.newDynamicObject("pa_taskpreview");

        syncTask.set("syncdatascheme",dataSchemeDynamicObject.getLong("id"));
        syncTask.set("syncschemename", dataSchemeDynamicObject.getString("name"));
        syncTask.set("creator", RequestContext.get().getCurrUserId());
        syncTask.set("createtime",new Date());
        syncTask.set("status", FAFStatusEnum.NEW.getCodeString());
        syncTask.set("tasktype", String.valueOf(FAFWorkTaskTypeEnum.Query_DB_Data_Sync_Group_Task.getValue()));

        // Saving before returning matters because createDataTask reads the record's primary key
        // right after this call.
        SaveServiceHelper.save(new DynamicObject[] {syncTask});
        return syncTask;
    }

}
