/*
 * Batch-import plugin for an analysis model's detail entity. It finds the model from the imported
 * form's metadata and reads the model's org and period dimensions in buildField, which must run
 * first because it sets the field names and period type used later. It then takes a distributed
 * lock on the detail entity and lets the base class save the rows while save collects the new ids.
 * Finally it reads back each saved row's org and period, registers period control records and
 * starts an incremental summary. The lock is passed to the summary helper, and the empty-id path,
 * a summary with no request and any exception force-release it.
 */
package kd.macc.faf.system;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.DLockHelper;
import kd.macc.faf.service.PeriodServiceHelper;
import kd.macc.faf.summary.FAFSummaryDataDTO;
import kd.macc.faf.summary.SummaryIncreaseDataHelper;
import kd.macc.faf.util.AnalysisModelUtil;

/**
 * 供数据引入插件使用
 * 取得引入保存成功的数据id，组装组织与周期，进行计算
 */
public class FAFAfterSuccessfulImportDataFormPlugin extends BatchImportPlugin {

    public static final Log log = LogFactory.getLog(FAFAfterSuccessfulImportDataFormPlugin.class);

    /**
     * Filled by save across every batch the base import saves, and read only after
     * super.importData returns; it stays null if no batch succeeds.
     */
    private List<Long> successImportIdList = null;
    private Long analysisModelId = null;
    private DynamicObject analysisModelObj = null;
    private String entityNumber = null;
    private String modelOrgField = null;
    private String modelPeriodField = null;
    private String periodTypeForm = null;
    private TimeTypeEnum periodTypeEnum = null;
    /**
     * Starts true and is cleared by buildField when the period dimension is not backed by
     * bd_period or pa_analysisperiod; only then are period control records skipped.
     */
    private boolean isBasePeriod = true;

    @Override
    protected void importData() throws Throwable {

        log.info("FAFAfterSuccessfulImportDataFormPlugin begin build param");
        // The model id is resolved once per plugin instance and reused on later calls.
        if (analysisModelId == null) {
            analysisModelId = getAnalysisModelIdFromMeta();
        }
        if (analysisModelId != null) {
            analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
            buildField();
            // The detail entity number, built from the model's tablenumber, is both the entity
            // queried after saving and the key of the lock.
            entityNumber = AnalysisModelUtil.buildDetailEntityNumber(analysisModelObj.getString("tablenumber"));
        }
        DLock dLock = null;
        boolean tryLock = false;
        try {
            dLock = DLockHelper.create(entityNumber);
            // Waits at most 1000 ms; if another task holds the lock, the import stops with a
            // progress message and the pending save data is cleared so nothing is written.
            if (dLock != null && dLock.tryLock(1000L)) {
                tryLock = true;
            } else {
                this.ctx.feedbackProgress(100, null, ResManager.loadKDString("当前分析模型正在进行其他任务的数据处理，目前无法引入数据，请终止任务，稍后再试。", "FAFAfterSuccessfulImportDataFormPlugin_0", "macc-faf-formplugin", new Object[0]));
                this.getSaveWebApi().clear();
                return;
            }

            log.info("FAFAfterSuccessfulImportDataFormPlugin begin save data");
            // The base import calls save for each batch, and save fills successImportIdList.
            super.importData();

            //执行父类保存数据后，进行后续操作
            if (successImportIdList == null || successImportIdList.isEmpty()) {
                log.info("FAFAfterSuccessfulImportDataFormPlugin no data to save, try to release lock");
                // Nothing was saved, so no summary will run; the lock is released by key here.
                DLock.forceUnlock(new String[]{DLockHelper.getKey(entityNumber)});
                return;
            }

            log.info("FAFAfterSuccessfulImportDataFormPlugin begin build period and summary calculate");
            QFilter idFilter = new QFilter("id", "in", successImportIdList);
            // Only the org and period fields are read back, and only for the ids saved in this
            // import.
            DynamicObjectCollection successImportData = QueryServiceHelper.query(entityNumber, modelOrgField + "," + modelPeriodField, idFilter.toArray());

            if (successImportData == null || successImportData.isEmpty()) {
                return;
            }
            if (isBasePeriod) {
                supplementPeriodData(successImportData, analysisModelObj, analysisModelId);
            }
            // The lock and the entity number go to the summary step instead of being released
            // here.
            summaryCalculate(successImportData, analysisModelObj, dLock, entityNumber);
        } catch (Exception ex) {
            log.error("FAFAfterSuccessfulImportDataFormPlugin build period or summary calculate error", ex);
            // Unlocks only if this call acquired the lock, so a lock held by another task is left
            // alone.
            if (dLock != null && tryLock) {
                DLock.forceUnlock(new String[]{DLockHelper.getKey(entityNumber)});
            }
        }
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        ApiResult result = super.save(rowdatas, logger);
        // Failed batches add no ids, and errors while reading ids are only logged, so the save
        // result is always returned unchanged.
        if (result.getSuccess()) {
            try {
                //记录引入成功的数据id
                if (analysisModelId != null) {
                    Object data = result.getData();
                    if (data instanceof List) {
                        List<Map<String, Object>> dataList = (List<Map<String, Object>>) data;
                        if (successImportIdList == null) {
                            successImportIdList = new ArrayList<>(dataList.size());
                        }
                        for (Map<String, Object> dataMap : dataList) {
                            // Going through String.valueOf accepts an id stored either as an
                            // integer value or as a numeric string.
                            Long dataId = Long.parseLong(String.valueOf(dataMap.get("id")));
                            successImportIdList.add(dataId);
                        }
                    }
                } else {
                    log.info("FAFAfterSuccessfulImportDataFormPlugin analysisModelId is empty, can not build successImportIdList");
                }
            } catch (Exception ex) {
                log.error(String.format("FAFAfterSuccessfulImportDataFormPlugin build successImportIdList error, analysisModelId：%d", analysisModelId), ex);
            }
        }
        return result;
    }

    /**
     * 取得分析模型id
     */
    private Long getAnalysisModelIdFromMeta() {
        // Reads the runtime metadata of the form being imported and takes its root entity's custom
        // property analysis_model; the method returns null when the metadata, the properties or
        // the property is absent.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(this.getBillFormId(), MetaCategory.Entity), MetaCategory.Entity);
        if (entityMetadata != null) {
            Map<String, Object> customProperties = entityMetadata.getRootEntity().getCustomProperties();
            if (customProperties != null) {
                Object analysisModelIdObj = customProperties.get("analysis_model");
                if (analysisModelIdObj != null) {
                    return Long.parseLong(String.valueOf(analysisModelIdObj));
                }
            }
        }
        return null;
    }


    /**
     * 取得模型的组织、周期字段标识，周期类型
     */
    private void buildField() {
        if (analysisModelObj == null) {
            return;
        }
        DynamicObjectCollection dimensionCol = analysisModelObj.getDynamicObjectCollection("dimension_entry");
        for (DynamicObject dimensionRow : dimensionCol) {
            // The check runs before each row, so the scan stops at the first row reached after the
            // org field, the period field and the period type are all set.
            if (StringUtils.isNotEmpty(modelOrgField)
                    && StringUtils.isNotEmpty(modelPeriodField)
                    && periodTypeEnum != null) {
                break;
            }
            DynamicObject dimension = dimensionRow.getDynamicObject("dimension");
            if (dimension != null) {
                String field = dimension.getString("number");
                String necessityDim = dimensionRow.getString("necessity_dim");
                if (DimensionNecessityEnum.ORG.getCode().equals(necessityDim)) {
                    modelOrgField = field;
                } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
                    modelPeriodField = field;
                    //获取周期类型
                    DynamicObject dimensionSource = dimension.getDynamicObject("dimensionsource");
                    if (dimensionSource != null) {
                        periodTypeForm = dimensionSource.getString("number");
                        log.info(String.format("FAFAfterSuccessfulImportDataFormPlugin periodType：%s", periodTypeForm));

                        // Either form gives PERIOD and keeps isBasePeriod true; any other source
                        // form clears isBasePeriod and leaves periodTypeEnum null, so no summary
                        // request will be built.
                        if ("bd_period".equals(periodTypeForm) || "pa_analysisperiod".equals(periodTypeForm)) {
                            periodTypeEnum = TimeTypeEnum.PERIOD;
                        } else {
                            isBasePeriod = false;
                        }
                    } else {
                        log.info("FAFAfterSuccessfulImportDataFormPlugin dimensionSource is empty");
                        isBasePeriod = false;
                        // With no source the dimension yields DATE only when its type is the date
                        // type; otherwise periodTypeEnum stays null.
                        if (DimensionTypeEnum.DATE.getCodeString().equals(dimension.getString("dimensiontype"))) {
                            periodTypeEnum = TimeTypeEnum.DATE;
                        }
                    }
                }
            }
        }
    }

    private void summaryCalculate(DynamicObjectCollection successImportData, DynamicObject analysisModelObj, DLock dLock, String entityNumber) {
        log.info("FAFAfterSuccessfulImportDataFormPlugin, algoX summary calculate task begin");
        Set<Long> orgIdSet = new HashSet<>(successImportIdList.size());
        FAFSummaryDataDTO summaryData = null;
        // Uses the distinct org ids plus either the distinct period ids or the earliest and latest
        // dates; if periodTypeEnum is neither PERIOD nor DATE, summaryData stays null.
        if (TimeTypeEnum.PERIOD == periodTypeEnum) {
            Set<Long> periodIdSet = new HashSet<>(successImportIdList.size());
            for (DynamicObject importData : successImportData) {
                orgIdSet.add(importData.getLong(modelOrgField));
                periodIdSet.add(importData.getLong(modelPeriodField));
            }
            summaryData = new FAFSummaryDataDTO(analysisModelObj, orgIdSet.toArray(), periodIdSet.toArray(), String.valueOf(TimeTypeEnum.PERIOD.getCode()), null, null);
        } else if (TimeTypeEnum.DATE == periodTypeEnum) {
            Date startDate = null;
            Date endDate = null;
            for (DynamicObject importData : successImportData) {
                orgIdSet.add(importData.getLong(modelOrgField));
                Date currentDate = importData.getDate(modelPeriodField);
                // Example: rows dated on days 5, 2 and 9 give startDate day 2 and endDate day 9;
                // the summary receives the range, not the individual dates.
                if (startDate == null || currentDate.before(startDate)) {
                    startDate = currentDate;
                }
                if (endDate == null || currentDate.after(endDate)) {
                    endDate = currentDate;
                }
            }
            summaryData = new FAFSummaryDataDTO(analysisModelObj, orgIdSet.toArray(), null, String.valueOf(TimeTypeEnum.DATE.getCode()), startDate, endDate);
        }

        if (summaryData != null) {
            //调用算子进行分析
            SummaryIncreaseDataHelper summaryIncreaseDataHelper = new SummaryIncreaseDataHelper(String.valueOf(System.currentTimeMillis()));
            summaryIncreaseDataHelper.summaryIncrease(summaryData, dLock, entityNumber);
        } else {
            log.info("FAFAfterSuccessfulImportDataFormPlugin no summary data built, try to release lock");
            // No request was built, so the lock passed in is released by key instead of being
            // handed on.
            DLock.forceUnlock(new String[]{DLockHelper.getKey(entityNumber)});
        }
    }


    /**
     * Each row becomes its own one-entry org-to-period map, so the list keeps one pair per
     * imported row, duplicates included, where a single map keyed by org would keep only one
     * period per org. The pairs go to PeriodServiceHelper with the model's analysis system id and
     * the period form found by buildField.
     */
    private void supplementPeriodData(DynamicObjectCollection successImportData, DynamicObject analysisModelObj, Long analysisModelId) {
        List<Map<Long, Long>> orgAndPeriodList = new ArrayList<>(successImportData.size());
        for (DynamicObject importData : successImportData) {
            Map<Long, Long> mp = new HashMap<>(1);
            mp.put(importData.getLong(modelOrgField), importData.getLong(modelPeriodField));
            orgAndPeriodList.add(mp);
        }
        log.info(String.format("FAFAfterSuccessfulImportDataFormPlugin whether to add periodClock,orgAndPeriodList：%s", JSON.toJSONString(orgAndPeriodList)));
        PeriodServiceHelper.batchCreateCtrlRecord(analysisModelObj.getLong("analysis_system_id"), analysisModelId, orgAndPeriodList, periodTypeForm);
    }

}
