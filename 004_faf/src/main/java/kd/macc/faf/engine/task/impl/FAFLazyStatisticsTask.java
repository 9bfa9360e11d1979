/*
 * Builds the subtasks of a statistics run when the task runs rather than in advance. doTaskJob
 * reads the enabled data sync schemes of the task's analysis model and adds one relational query
 * subtask per non-EPM/BCM scheme to the shared FAFDataSequenceWorkTaskGroup. It also builds OLAP
 * query subtasks for EPM and BCM schemes whose member mappings reach the requested organizations
 * and periods. It then installs the data-entity processing ending task and reports the summed
 * record count and any unmapped-member tips through the status event. checkExtractingOlapData and
 * checkUnRelationParamTips both compare the OLAP mapping DTOs with the requested org and period
 * sets.
 */
package kd.macc.faf.engine.task.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.dto.MappingRelationShipDTO;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.model.IWorkTaskTransLog;
import kd.macc.faf.engine.task.AbstractRdbDataQueryTask;
import kd.macc.faf.engine.task.FAFAbstractWorkTask;
import kd.macc.faf.engine.task.impl.olap.AbstractOlapDataQueryTask;
import kd.macc.faf.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.macc.faf.enums.DataSourceTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFRdbSqlIteratorHelper;
import kd.macc.faf.helper.FAFSyncDataSchemeHelper;
import kd.macc.faf.rdb.RdbSQLInfo;
import kd.macc.faf.rdb.RdbSQLSplitTaskIterator;
import kd.macc.faf.stream.pipe.IExceptionListener;

/**
 * 延时统计任务：按启用的取数方案创建子任务并设置结束任务。
 */
public class FAFLazyStatisticsTask extends FAFAbstractWorkTask<Long> {

    private static final Log logger = LogFactory.getLog(FAFLazyStatisticsTask.class);

    // 子任务所加入的任务组
    protected FAFDataSequenceWorkTaskGroup sequenceWorkTaskGroup;
    /**
     * Must be a FAFWorkTaskMeta for doTaskJob to do anything; it supplies the model id, the
     * extraction DTO and the task id.
     */
    protected IWorkTaskTransLog<Long> taskTransLog;

    /**
     * With only this constructor, taskTransLog stays null, and doTaskJob returns null through its
     * instanceof check without adding subtasks.
     */
    protected FAFLazyStatisticsTask(Serializable taskKey, IExceptionListener exceptionListener) {
        super(taskKey, exceptionListener);
    }

    /**
     * Takes the exception listener, group condition and status event from the group, so this task
     * reports status through the same event object the group holds.
     */
    protected FAFLazyStatisticsTask(Serializable taskKey, FAFDataSequenceWorkTaskGroup sequenceWorkTaskGroup, IWorkTaskTransLog<Long> taskTransLog) {
        super(taskKey, sequenceWorkTaskGroup.getExceptionListener(), sequenceWorkTaskGroup.getTaskGroupCondition());
        this.workTaskStatusEvent = sequenceWorkTaskGroup.getWorkTaskStatusEvent();
        this.sequenceWorkTaskGroup = sequenceWorkTaskGroup;
        this.taskTransLog = taskTransLog;
    }

    @Override
    protected Long doTaskJob() {
        if (logger.isInfoEnabled()) {
            logger.info("延时统计,初始化任务开始");
        }
        if (this.taskTransLog instanceof FAFWorkTaskMeta) {
            try {
                FAFWorkTaskMeta meta = (FAFWorkTaskMeta) taskTransLog;
                Long analysisModelId = meta.getAnalysisModelId();
                // Only new-version models get subtasks; other models return 0L without touching
                // the group or the status.
                boolean isNewVersion = FAFAnalysisModelHelper.isModelNewVersion(analysisModelId);

                if (isNewVersion) {
                    QFilter qFilter = new QFilter("analysismodel", "=", analysisModelId);
                    qFilter.and("enable", "=", "1");
                    // Only enabled schemes of this model are read, and each adds at most one
                    // subtask.
                    DynamicObjectCollection dataSchemeDynColl = QueryServiceHelper.query("pa_syncdataschema", "id, datasource.datasource_type, name", new QFilter[]{qFilter});
                    // Sum of expected records across the scheduled subtasks, reported as the
                    // task's total points.
                    Integer totalCount = 0;
                    StringBuilder unRelationParamTipSb = new StringBuilder();
                    List<AbstractOlapDataQueryTask> olapDataQueryTasks = new ArrayList<>(dataSchemeDynColl.size());

                    for (DynamicObject scheme : dataSchemeDynColl) {
                        String dataSourceType = scheme.getString("datasource.datasource_type");
                        // Any type other than EPM or BCM, including a null type, is handled as a
                        // relational source.
                        if (!DataSourceTypeEnum.EPM.getCode().equals(dataSourceType) && !DataSourceTypeEnum.BCM.getCode().equals(dataSourceType)) {
                            // Each relational scheme gets its own meta carrying the scheme id and
                            // name, which drives both its SQL iterator and its query task.
                            FAFWorkTaskMeta schemeMeta = meta.createOtherSchemeMeta(scheme.getLong("id"), scheme.getString("name"));
                            RdbSQLSplitTaskIterator splitIterator = FAFRdbSqlIteratorHelper.getRdbSqlIteratorByMeta(schemeMeta);
                            AbstractRdbDataQueryTask dataQueryTask = FAFWorkTaskFactory.createDataQueryTask(schemeMeta, DataSourceTypeEnum.getEnum(scheme.getString("datasource.datasource_type")), splitIterator);
                            dataQueryTask.setTaskMeta(schemeMeta);
                            sequenceWorkTaskGroup.addSubTask(dataQueryTask);
                            // Taken from the iterator's total before any row is read.
                            totalCount = totalCount + splitIterator.getTotalCount();
                        } else {
                            DataExtractingDTO dto = meta.getDataExtractingDTO();
                            // OLAP schemes are handled only for period-based extraction; for other
                            // time types they add no subtask and no tip.
                            if (TimeTypeEnum.PERIOD.getCode().equals(dto.getTimeType())) {
                                OlapDataExtractingDTO extractingDTO = FAFSyncDataSchemeHelper.buildOlapDataExtractingDTO(scheme.getLong("id"), dto.getOrgIdSet(), dto.getPeriodIdSet());
                                // A null DTO means this scheme has nothing to extract, so it is
                                // skipped without a tip.
                                if (extractingDTO == null) {
                                    continue;
                                }
                                extractingDTO.buildExtractingValues();
                                logger.info("OlapDtoParam:" + extractingDTO.toString());
                                extractingDTO.setDataSourceTypeEnum(OlapFromServiceEnum.getEnum(dataSourceType));
                                // Tips are gathered before checkExtractingOlapData, so a scheme it
                                // rejects still reports its unmapped members. Each entry reads
                                // "scheme name : tips" followed by \n\r.
                                String tips = this.checkUnRelationParamTips(extractingDTO, dto);
                                if (!StringUtils.isEmpty(tips)) {
                                    unRelationParamTipSb.append(scheme.getString("name")).append(" : ").append(tips).append("\n\r");
                                }

                                // Built only when at least one requested org and one requested
                                // period are mapped.
                                if (this.checkExtractingOlapData(extractingDTO, dto)) {
                                    FAFOlapDataSyncTaskBuilder fafOlapDataSyncTaskBuilder = new FAFOlapDataSyncTaskBuilder(extractingDTO);
                                    Map<String, Object> param = new HashMap<>(1);
                                    param.put("datasynctask", meta.getTaskId());
                                    AbstractOlapDataQueryTask olapDataQueryTask = fafOlapDataSyncTaskBuilder.build(param);
                                    // Unlike the relational tasks, OLAP tasks share the parent
                                    // meta rather than a per-scheme copy.
                                    olapDataQueryTask.setTaskMeta(meta);
                                    olapDataQueryTasks.add(olapDataQueryTask);
                                    totalCount = totalCount + fafOlapDataSyncTaskBuilder.getRecordCnt();
                                }
                            }
                        }
                    }

                    // OLAP tasks are added only after the loop, so in the group they come after
                    // every relational subtask.
                    if (!CollectionUtils.isEmpty(olapDataQueryTasks)) {
                        for (AbstractOlapDataQueryTask olapDataQueryTask : olapDataQueryTasks) {
                            this.sequenceWorkTaskGroup.addSubTask(olapDataQueryTask);
                        }
                    }

                    // The ending task uses the parent meta's SQL info and this task's log, and it
                    // is set after all subtasks are added.
                    RdbSQLInfo rdbSQLInfo = FAFRdbSqlIteratorHelper.getRdbSqlInfoByMeta(meta);
                    this.sequenceWorkTaskGroup.setEndingTask(FAFWorkTaskFactory.createDataEntityDataProcessTask(this.taskTransLog, false, rdbSQLInfo));
                    if (logger.isInfoEnabled()) {
                        logger.info("统计任务结束，更新任务状态");
                    }

                    // The subtask start flag, total points and tips are recorded only when the
                    // status event supports statistics; the status update below runs either way.
                    if (this.workTaskStatusEvent instanceof IDataSimpleWorkTaskStatisticStatus) {
                        IDataSimpleWorkTaskStatisticStatus workTaskStatusEvent = (IDataSimpleWorkTaskStatisticStatus) this.workTaskStatusEvent;
                        workTaskStatusEvent.updateSubTaskStartStatus(true);
                        workTaskStatusEvent.updateTaskTotalTaskPoint(totalCount);
                        workTaskStatusEvent.setUnRelationParamTips(unRelationParamTipSb.toString());
                    }

                    this.getWorkTaskStatusMgr().updateTaskStatus(this.workTaskStatusEvent);
                    return null;
                } else {
                    return 0L;
                }
            } catch (Exception e) {
                // Any failure, including from helpers and subtask creation, is rethrown as
                // KDBizException with an empty error code and the original message. Subtasks
                // already added to the group are not removed here.
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), new Object[0]);
            }
        } else {
            return null;
        }
    }

    /**
     * True only when the mappings hold at least one member id from the requested org set and one
     * from the requested period set. Mapping values may be Long or Integer; Integers are widened
     * to Long before the lookup, and other types never match. Example: orgs {100} and periods {7},
     * with org mapping values {100 as Integer} and period values {7L}, give true; without the
     * period mapping the result is false.
     */
    protected boolean checkExtractingOlapData(OlapDataExtractingDTO extractingDTO, DataExtractingDTO dto) {
        boolean existOrg = false;
        boolean existPeriod = false;
        List<MappingRelationShipDTO> mappingRelationShipDTOs = extractingDTO.getMappingRelationShipDTOs();

        for (MappingRelationShipDTO mappingRelationShipDTO : mappingRelationShipDTOs) {
            // Null entries are skipped, and a mapping whose target dimension is neither the org
            // nor the period dimension is ignored.
            if (mappingRelationShipDTO != null) {
                if (dto.getOrgDimNumber().equals(mappingRelationShipDTO.getTargetDimensionNumber())) {
                    Collection<Object> orgIds = mappingRelationShipDTO.getDimMembersIdMapping().values();

                    for (Object orgId : orgIds) {
                        // Reads as (Long and contained) or (Integer and contained), because &&
                        // binds tighter than ||; the loop continues after a match.
                        if (orgId instanceof Long && dto.getOrgIdSet().contains(orgId) || orgId instanceof Integer && dto.getOrgIdSet().contains(Long.parseLong(orgId.toString()))) {
                            existOrg = true;
                        }
                    }
                } else if (dto.getPeriodDimNumber().equals(mappingRelationShipDTO.getTargetDimensionNumber())) {
                    Collection<Object> periodIds = mappingRelationShipDTO.getDimMembersIdMapping().values();

                    for (Object periodId : periodIds) {
                        if (periodId instanceof Long && dto.getPeriodIdSet().contains(periodId) || periodId instanceof Integer && dto.getPeriodIdSet().contains(Long.parseLong(periodId.toString()))) {
                            existPeriod = true;
                        }
                    }
                }
            }
        }

        return existOrg && existPeriod;
    }

    /**
     * Lists requested orgs and periods that no mapping reaches: org names first, then period
     * names. Each list is joined with 、, closed with 。 and followed by \n\r. Returns an empty
     * string when every requested member is mapped. Example: requested orgs {1,2,3} with org 1
     * mapped gives 组织：A、B。 and \n\r, where A and B are the names of orgs 2 and 3.
     */
    protected String checkUnRelationParamTips(OlapDataExtractingDTO extractingDTO, DataExtractingDTO dto) {
        StringBuilder orgTips = new StringBuilder();
        StringBuilder periodTips = new StringBuilder();
        List<MappingRelationShipDTO> relationShipDTOS = extractingDTO.getMappingRelationShipDTOs();

        for (MappingRelationShipDTO relationShipDTO : relationShipDTOS) {
            if (relationShipDTO != null) {
                String targetDimensionNumber = relationShipDTO.getTargetDimensionNumber();
                if (targetDimensionNumber.equals(dto.getOrgDimNumber())) {
                    Collection<Object> relationOrgSet = relationShipDTO.getDimMembersIdMapping().values();
                    // Copied so that removeAll below leaves the DTO's own set unchanged.
                    Set<Long> orgIdSet = new HashSet<>(dto.getOrgIdSet());
                    Set<Long> relationOrgLongIdSet = new HashSet<>(orgIdSet.size());

                    for (Object orgId : relationOrgSet) {
                        if (orgId instanceof Integer) {
                            relationOrgLongIdSet.add(Long.parseLong(orgId.toString()));
                        } else if (orgId instanceof Long) {
                            relationOrgLongIdSet.add((Long) orgId);
                        }
                    }

                    // What remains are the requested orgs that no mapping reaches.
                    orgIdSet.removeAll(relationOrgLongIdSet);
                    if (!orgIdSet.isEmpty()) {
                        // Names come from the bos_org cache; ids the cache does not return are
                        // left out of the tip.
                        Map<Object, DynamicObject> orgEntity = BusinessDataServiceHelper.loadFromCache(orgIdSet.toArray(), "bos_org");
                        orgTips.append(ResManager.loadKDString("组织：", "FAFLazyStatisticsTask_0", "macc-faf-common", new Object[0]));
                        Collection<DynamicObject> orgDynSet = orgEntity.values();
                        int i = 0;

                        for (DynamicObject value : orgDynSet) {
                            // The last loaded entity gets 。 instead of 、. The index is compared
                            // with the loaded map's size rather than the id count, so the ending
                            // stays right when some ids are not found.
                            if (i == orgEntity.size() - 1) {
                                orgTips.append(value.getString("name")).append("。");
                            } else {
                                orgTips.append(value.getString("name")).append("、");
                            }

                            ++i;
                        }

                        orgTips.append("\n\r");
                    }
                } else if (targetDimensionNumber.equals(dto.getPeriodDimNumber())) {
                    Collection<Object> relationPeriodSet = relationShipDTO.getDimMembersIdMapping().values();
                    Set<Long> relationPeriodLongIdSet = new HashSet<>(relationPeriodSet.size());

                    for (Object periodId : relationPeriodSet) {
                        if (periodId instanceof Integer) {
                            relationPeriodLongIdSet.add(Long.parseLong(periodId.toString()));
                        } else if (periodId instanceof Long) {
                            relationPeriodLongIdSet.add((Long) periodId);
                        }
                    }

                    Set<Long> periodIdSet = new HashSet<>(dto.getPeriodIdSet());
                    periodIdSet.removeAll(relationPeriodLongIdSet);
                    if (!periodIdSet.isEmpty()) {
                        periodTips.append(ResManager.loadKDString("期间：", "FAFLazyStatisticsTask_1", "macc-faf-common", new Object[0]));
                        // Period names are loaded from the base-data entity the DTO names as its
                        // period base data.
                        Map<Object, DynamicObject> periodEntity = BusinessDataServiceHelper.loadFromCache(periodIdSet.toArray(), dto.getPeriodBaseData());
                        int i = 0;
                        Collection<DynamicObject> periodDynSet = periodEntity.values();

                        for (DynamicObject value : periodDynSet) {
                            if (i == periodEntity.size() - 1) {
                                periodTips.append(value.getString("name")).append("。");
                            } else {
                                periodTips.append(value.getString("name")).append("、");
                            }

                            ++i;
                        }

                        periodTips.append("\n\r");
                    }
                }
            }
        }

        // Org tips always come before period tips, whatever order the mappings arrive in.
        orgTips.append(periodTips);
        return orgTips.toString();
    }
}
