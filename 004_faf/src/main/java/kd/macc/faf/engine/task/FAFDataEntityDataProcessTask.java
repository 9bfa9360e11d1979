/*
 * Finishes a data-entity task for the entity named by an RdbSQLInfo. In mark-delete mode it sets a
 * delete mark of 1 on the rows matching the info's filters. Otherwise, for a FAFWorkTaskMeta log,
 * it deletes the matching rows and, when the entity has an importbatch field, sets operationstatus
 * back to 0 on imported rows of the same org and period. In both modes it then marks the cached
 * status event as having its subtask ended and sends that event to the status manager.
 */
package kd.macc.faf.engine.task;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.model.IWorkTaskTransLog;
import kd.macc.faf.engine.task.impl.FAFDataEntityCreateTask;
import kd.macc.faf.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.event.IWorkTaskStatusEvent;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.helper.QueryRDBHelper;
import kd.macc.faf.rdb.RdbSQLInfo;

@SuppressWarnings({"restriction", "rawtypes"})
public class FAFDataEntityDataProcessTask extends FAFAbstractWorkTask<Long> implements IFinallyTask {
    protected IWorkTaskTransLog transLog;
    /**回退模式*/
    protected boolean rollbackMode;
    protected boolean markDelete;
    protected RdbSQLInfo rdbSQLInfo;

    public FAFDataEntityDataProcessTask(IWorkTaskTransLog transLog, boolean markDelete, RdbSQLInfo rdbSQLInfo) {
        // The key starts as the simple name of FAFDataEntityCreateTask and becomes the meta's task
        // id when the log is a FAFWorkTaskMeta, so the status lookup in doTaskJob uses that id.
        super(FAFDataEntityCreateTask.class.getSimpleName());
        if(transLog instanceof FAFWorkTaskMeta) {
            FAFWorkTaskMeta meta = (FAFWorkTaskMeta) transLog;
            taskKey = meta.getTaskId();
        }
        this.transLog = transLog;
        this.markDelete = markDelete;
        this.rdbSQLInfo = rdbSQLInfo;
        this.rollbackMode = false;
    }

    @Override
    protected Long doTaskJob() {
        String entityNumber = rdbSQLInfo.getEntityNumber();
        // The mark-delete path only updates the delete mark through QueryRDBHelper and skips the
        // delete and status reset in the else branch.
        if(markDelete) {
            QueryRDBHelper.batchUpdateDeleteMark(entityNumber, rdbSQLInfo.getFilters(), 1L);
        } else {
            if(transLog instanceof FAFWorkTaskMeta) {
                FAFWorkTaskMeta meta = (FAFWorkTaskMeta) transLog;
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                boolean hasImportBatchField = dataEntityType.getProperty("importbatch") != null;
                if(hasImportBatchField) {
                    // The importbatch condition is added to the first filter of rdbSQLInfo, so
                    // only rows whose importbatch is a single space are deleted.
                    rdbSQLInfo.getFilters()[0].and(new QFilter("importbatch", "=", " "));
                }
                List<Object> summaryIds = FAFTableDataHelper.delete(entityNumber, rdbSQLInfo.getFilters());
                if(!summaryIds.isEmpty()) {
                }

                // 重置导入数据的操作状态
                if(hasImportBatchField) {
                    DataExtractingDTO dataExtractingDTO = meta.getDataExtractingDTO();
                    if(dataExtractingDTO != null) {
                        Long analysisModelId = meta.getAnalysisModelId();
                        if(analysisModelId != null) {
                            // Filled from the analysis model's dimension entries: index 0 takes
                            // the dimension number whose necessity is ORG and index 1 the one
                            // whose necessity is PERIOD; if the entry has several, the last match
                            // wins.
                            String[] orgAndPeriodField = new String[2];
                            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
                            DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
                            if(dimensionEntry != null && !dimensionEntry.isEmpty()) {
                                for (DynamicObject dim : dimensionEntry) {
                                    if(DimensionNecessityEnum.ORG.getCode().equals(dim.get("necessity_dim"))) {
                                        orgAndPeriodField[0] = dim.getDynamicObject("dimension").getString("number");
                                    } else if(DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
                                        orgAndPeriodField[1] = dim.getDynamicObject("dimension").getString("number");
                                    }
                                }
                                // Selects rows whose importbatch is not a single space, in the org
                                // and period given by the extraction settings, so this reset only
                                // touches imported rows.
                                QFilter basicFilter = new QFilter("importbatch", "!=", " ")
                                        .and(dataExtractingDTO.getOrgQFilter(orgAndPeriodField[0]))
                                        .and(dataExtractingDTO.getPeriodQFilter(orgAndPeriodField[1]));
                                // Only id and operationstatus are loaded, since those are the only
                                // fields set before the save.
                                DynamicObject[] resultArr = BusinessDataServiceHelper.load(entityNumber, "id,operationstatus", basicFilter.toArray(), null);
                                if(resultArr != null) {
                                    for (DynamicObject obj : resultArr) {
                                        obj.set("operationstatus", 0);
                                    }
                                    SaveServiceHelper.save(resultArr);
                                }
                            }
                        }
                    }
                }
            }
        }

        // The status event is read from the manager's cache under taskKey, and it is only updated
        // when it is a statistic status event.
        IWorkTaskStatusEvent workTaskStatusEvent = getWorkTaskStatusMgr().getCachedWorkTaskStatusEvent(taskKey);
        if(workTaskStatusEvent instanceof IDataSimpleWorkTaskStatisticStatus){
            try {
                // Merging is turned off before the subtask is marked as ended, and the event is
                // then sent as it is; an interrupt is rethrown as a KDBizException with the
                // interrupt's message.
                workTaskStatusEvent.setNeedMergeStatus(false);
                ((IDataSimpleWorkTaskStatisticStatus) workTaskStatusEvent).updateSubTaskEndStatus(true);
                getWorkTaskStatusMgr().updateTaskStatus(workTaskStatusEvent);
            } catch (InterruptedException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return null;
    }

    /**
     * 是否回退模式
     * @param isRollBack
     */
    @Override
    public void setRollBack(boolean isRollBack) {
        // Stores the rollback flag passed in by the caller.
        this.rollbackMode = isRollBack;
    }


}
