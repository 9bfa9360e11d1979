/*
 * Creates the runtime form entities for one analysis model. The detail entity, named from the
 * table number plus "_d", is built first. The summary entity is built only after the detail one
 * succeeds, and only when the task is not limited to detail tables. Each entity gets a fixed set
 * of status columns, extra columns for the detail entity only, one field per model dimension
 * chosen by dimension type, and one decimal field per measure. It also gets table indexes,
 * including a composite index ordered by each dimension's necessity flag. Results come back as a
 * status/message entry, and save failures are caught and reported as FAILURE.
 */
package kd.macc.faf.engine.task.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.RefProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.CreateDateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.engine.model.IWorkTaskTransLog;
import kd.macc.faf.engine.task.IDataAbstractWorkTask;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.enums.FAFSyncLogStatusEnum;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.model.impl.IDataMapEntry;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.CustomizedDynamicFormBuilderUtil;
import kd.macc.faf.util.CustomizedFormBuilderInfo;

public class FAFDataEntityCreateTask extends IDataAbstractWorkTask<Object> {
    private static Log log = LogFactory.getLog(FAFDataEntityCreateTask.class);
    private IWorkTaskTransLog transLog;

    public FAFDataEntityCreateTask(IWorkTaskTransLog transLog) {
        super(FAFDataEntityCreateTask.class.getSimpleName());
        this.transLog = transLog;
    }
    @Override
    public void run() {
        // Running through run() discards the status entry that doTaskJob returns.
        doTaskJob();
    }

    @Override
    protected Object doTaskJob() {
        // With no trans log the task returns null, not a FAILURE entry.
        if(transLog == null)
            return null;

        IDataMapEntry<FAFSyncLogStatusEnum, String> iDataMapEntry = null;

        // The trans log must actually be a FAFWorkTaskMeta, or this cast throws
        // ClassCastException.
        FAFWorkTaskMeta meta = (FAFWorkTaskMeta) transLog;
        iDataMapEntry = createTable(meta.getAnalysisModelId(), meta.getTableNumber(), meta.getTableName(), meta.isOnlyDetailTable());

        return iDataMapEntry;
    }


    /**
     * 生成计算用的实体：先生成明细表，成功后按需生成汇总表
     */
    private IDataMapEntry<FAFSyncLogStatusEnum, String> createTable(Long analysisModelId, String tableNumber, String tableName, boolean isOnlyDetailTable) {
        // Stays FAILURE with message "failure" when the analysis model id loads nothing.
        IDataMapEntry<FAFSyncLogStatusEnum, String> result = new IDataMapEntry<FAFSyncLogStatusEnum, String>(FAFSyncLogStatusEnum.FAILURE, "failure");

        DynamicObject dyAnalysisModel = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel");
        if(dyAnalysisModel != null) {
            // For example, table number "abc" first builds the detail entity from "abc_d", and
            // then, if allowed, the summary entity from "abc".
            String tableNumber_dtl = tableNumber + "_d";
            result = createTable(dyAnalysisModel, tableNumber_dtl, tableName, true);
            // Because the summary is attempted only after a detail success, a failed summary
            // returns FAILURE even though the detail entity was already saved.
            if(FAFSyncLogStatusEnum.SUCCESS == result.getKey()) {
                if(!isOnlyDetailTable) {
                    result = createTable(dyAnalysisModel, tableNumber, tableName, false);
                }
            }
        }

        return result;
    }

    /**
     * modelNumber receives the caller's table name and becomes the form's display name in the
     * builder info.
     */
    private IDataMapEntry<FAFSyncLogStatusEnum, String> createTable(DynamicObject analysisModel, String tableNumber, String modelNumber, boolean isDetail) {
        IDataMapEntry<FAFSyncLogStatusEnum, String> result = new IDataMapEntry<FAFSyncLogStatusEnum, String>(FAFSyncLogStatusEnum.FAILURE, "failure");

        if (analysisModel != null) {
            // The lowercased table number is turned into the form id. That form id is also the
            // prefix of every index name built below.
            String formId = AnalysisModelUtil.buildEntityNumber(tableNumber.toLowerCase());
            try {
                CustomizedFormBuilderInfo builderInfo = getCustomizedFormBuilderInfo(formId, modelNumber, analysisModel, isDetail);
                // Saves the entity page, then validates the save result. Any exception from
                // building, saving or checking ends up in the catch block.
                CustomizedDynamicFormBuilderUtil.checkDesignerDataSaveResult(builderInfo, CustomizedDynamicFormBuilderUtil.SaveEntityPage(builderInfo, Boolean.TRUE), true);
                result = new IDataMapEntry<FAFSyncLogStatusEnum, String>(FAFSyncLogStatusEnum.SUCCESS, "success");
            } catch (Exception ex) {
                // The failure is logged at info level and its exception message becomes the
                // returned message.
                log.info("MACC-createTable： 创建模型失败-- isDetatl: " + isDetail + " message:" + ex.getMessage());
                result = new IDataMapEntry<FAFSyncLogStatusEnum, String>(FAFSyncLogStatusEnum.FAILURE, ex.getMessage());
            }
        }
        return result;
    }

    private static CustomizedFormBuilderInfo getCustomizedFormBuilderInfo(String formId, String modelNumber, DynamicObject analysisModel, boolean isDetail) {
        // The template arguments and ids are fixed constants shared by every detail and summary
        // entity built here.
        CustomizedFormBuilderInfo builderInfo = CustomizedDynamicFormBuilderUtil.createCustomizedFormBuilderInfo(formId, modelNumber, "2UK0B8T0A=WJ", "BaseFormModel");
        builderInfo.setBizUnitId("2XF5B1YXIBCY");
        builderInfo.setDbRoute("fias");
        // These status columns are added to both entities, mostly as big integers defaulting to
        // "0".
        builderInfo.addBigIntField("del", ResManager.loadKDString("标记删除", "FAFDataEntityCreateDelTask_2", "macc-faf-common"), "0");
        builderInfo.addBigIntField("collectstatus", ResManager.loadKDString("汇总状态", "FAFDataEntityCreateDelTask_3", "macc-faf-common"), "0");
        builderInfo.addField(CreateDateField.class, "createtime", ResManager.loadKDString("创建时间", "FAFDataEntityCreateDelTask_7", "macc-faf-common"), "");
        builderInfo.addBigIntField("operationstatus", ResManager.loadKDString("操作状态", "FAFDataEntityCreateDelTask_0", "macc-faf-common"), "0");
        builderInfo.addBigIntField("offstatus", ResManager.loadKDString("冲销状态", "FAFDataEntityCreateDelTask_5", "macc-faf-common"), "0");
        builderInfo.addBigIntField("datastatus", ResManager.loadKDString("数据状态", "FAFDataEntityCreateDelTask_1", "macc-faf-common"), "0");
        builderInfo.addTextField("importbatch", ResManager.loadKDString("引入批次号", "FAFDataEntityCreateDelTask_6", "macc-faf-common"), 255, "");
        builderInfo.addBigIntField("situationtype", ResManager.loadKDString("预算类型", "FAFDataEntityCreateDelTask_4", "macc-faf-common"), "0");



        // Trace columns go only on the detail entity. summaryid also gets its own index further
        // down.
        if(isDetail) {
            builderInfo.addBigIntField("createstamp", ResManager.loadKDString("创建时间戳", "FAFDataEntityCreateDelTask_8", "macc-faf-common"), "0");
            builderInfo.addBigIntField("summaryid", "汇总ID", "0");
            builderInfo.addTextField("sourceformid", "数据来源formID", 255, " ");
            builderInfo.addBigIntField("sourcebillid", "数据来源PKID", "0");
            builderInfo.addBigIntField("execlogid", "一级执行日志ID", "0");
            builderInfo.addBigIntField("subexeclogid", "二级执行日志ID", "0");

            builderInfo.addBigIntField("execparentbillid", "操作执行父单据ID", "0");
        }

        // Each dimension entry of the model becomes one field, and it may also become part of the
        // composite index.
        DynamicObjectCollection dimEntrys = analysisModel.getDynamicObjectCollection("dimension_entry");
        List<String> uniteIndexs = new ArrayList<>(2);
        for (DynamicObject dimEntry : dimEntrys) {
            DynamicObject dimension = dimEntry.getDynamicObject("dimension");
            String fieldNumber = dimension.getString("number");
            String fieldName = dimension.getString("name");
            FAFDimensionTypeEnum dimensionType = FAFDimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));

            //必录维度标记
            Object necessityDim = dimEntry.get("necessity_dim");

            // The dimension type decides the field kind: basedata, assistant data, text, date-time
            // or combo. Any other type adds no field.
            switch(dimensionType) {
                case DATABASE:
                case PERIOD:
                    String baseNumber = "";
                    List<RefProp> refProps = null;

                    // Only dimensions whose necessity flag equals the ACCOUNT code get reference
                    // properties. They come from the comma-separated field_number_tag, so "a,b"
                    // yields two RefProps. All other dimensions pass null.
                    if(DimensionNecessityEnum.ACCOUNT.getCode().equals(necessityDim)) {
                        refProps = Arrays.stream(dimEntry.getString("field_number_tag").split(","))
                                .map(RefProp::new)
                                .collect(Collectors.toList());
                    }

                    // Both DATABASE and PERIOD dimensions reference the basedata named by
                    // dimensionsource.number.
                    baseNumber = dimension.getString("dimensionsource.number");
                    builderInfo.addField(BasedataField.class, fieldNumber, fieldName, baseNumber, null, refProps);
                    break;
                case ASSISTANTDATA:
                    // Assistant fields need both the source number and the assistant type id.
                    baseNumber = dimension.getString("assistantsource.number");
                    String assistTypeId = dimension.getString("assistantsource.id");
                    builderInfo.addField(AssistantField.class, fieldNumber, fieldName, baseNumber, assistTypeId, null);
                    break;
                case OTHER:
                    builderInfo.addTextField(fieldNumber, fieldName, 255, "");
                    break;
                case DATE:
                    builderInfo.addField(DateTimeField.class, fieldNumber, fieldName, "");
                    break;
                case DENUMS:
                    // The dimension is reloaded from cache by id to read its enum entries. Each
                    // title maps to its value, and a repeated title keeps the last value.
                    Long dimensionId = dimension.getLong("id");
                    dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");
                    Map<String, String> comItemMap = new HashMap<>(10);
                    DynamicObjectCollection enums = dimension.getDynamicObjectCollection("entryentityenums");
                    for(DynamicObject e : enums) {
                        comItemMap.put(e.getString("title"), e.getString("value"));
                    }
                    builderInfo.addComboField(fieldNumber, fieldName, "", comItemMap);
                    break;
                // Unknown types add no field, yet the necessity check below still runs for them.
                default:
                    break;
            }

            //按必录维度标记组装联合索引字段
            if("0".equals(necessityDim)) {
                // Flag "0" columns are inserted at the front and flag "1" columns appended, each
                // as 'f' plus the field number. For example, A("1"), B("0"), C("1") gives
                // "fB,fA,fC". Several "0" entries end up in reverse order, and any other flag
                // value is left out.
                uniteIndexs.add(0, 'f' + fieldNumber);
            }

            if("1".equals(necessityDim)) {
                uniteIndexs.add('f' + fieldNumber);
            }
        }

        // Each measure becomes a decimal field with a null default. Measures take no part in any
        // index.
        DynamicObjectCollection measureEntrys = analysisModel.getDynamicObjectCollection("measure_entry");
        for(DynamicObject measureEntry : measureEntrys) {
            DynamicObject measure = measureEntry.getDynamicObject("measure");
            String fieldName = measure.getString("name");
            String fieldNumber = measure.getString("number");
            builderInfo.addDecimalField(fieldNumber, fieldName, null);
        }

        // Every index name is "idx_" plus the form id plus a suffix. The composite "_ver" index
        // joins the ordered necessity columns with commas, and its column list is empty when no
        // dimension has flag "0" or "1".
        Map<String, String> tableIndexMap = new HashMap<>(1);
        tableIndexMap.put("idx_" + formId + "_ver", String.join(",", uniteIndexs));
        // The summaryid index is added only for the detail entity, matching the column added only
        // there.
        if(isDetail)
            tableIndexMap.put("idx_" + formId + "summaryid", "fsummaryid");
        tableIndexMap.put("idx_" + formId + "datastatus", "fdatastatus");
        tableIndexMap.put("idx_" + formId + "datastatus" + "createtime", "fdatastatus,fcreatetime");
        tableIndexMap.put("idx_" + formId + "offstatus", "foffstatus");
        tableIndexMap.put("idx_" + formId + "situationtype", "fsituationtype");

        builderInfo.setTableIndexMap(tableIndexMap);
        // The builder is marked as a developer build before the metadata list is generated.
        builderInfo.setDeveloper(true);

        // The metadata list is built last, after all fields and indexes are set, and it also
        // receives the analysis model.
        EntityMetaHelper.constructMetadataList(builderInfo, analysisModel);

        return builderInfo;
    }
}
