/*
 * Runs OLAP-to-table data sync as an AlgoX job. validateDimMembersAndGetSQlBuilder checks the
 * configured dimension members, orders the dimensions to split on and returns an
 * OlapMultipleSplitSQLBuilder that carries the used-member map. getEntityNumberTransIdMap reads
 * that builder's filters and used members and turns member numbers into entity IDs. execute then
 * reads the cube through a CubeInput, groups rows and reduces each group with
 * FAFOlapDataProcessFunction using those IDs. It adds optional timestamp fields and writes every
 * row into the model's table. The shared instance has no fields, so calls keep no state between
 * them.
 */
package kd.macc.faf.datasync.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DbOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.algox.FAFSQLBuilder;
import kd.macc.faf.constant.FAFCommonConstans;
import kd.macc.faf.datasync.func.FAFOlapDataProcessFunction;
import kd.macc.faf.datasync.olap.Input.CubeInput;
import kd.macc.faf.datasync.util.FAFDataSyncUtil;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.engine.model.FAFOlapDataStatisticsInfo;
import kd.macc.faf.enums.FAFOlapSelectTypeEnum;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.KdOlapServerHelper;
import kd.macc.faf.olap.OlapMultipleSplitSQLBuilder;
import kd.macc.faf.olap.OlapSQLBuilder;

/**
 * FAF OLAP数据同步任务
 *
 */
public class FAFOlapDataProcessTask {



    private FAFOlapDataProcessTask() {

    }

    private static class InnerClass {
        private static final FAFOlapDataProcessTask instance = new FAFOlapDataProcessTask();
    }

    public static FAFOlapDataProcessTask getInstance() {

        return InnerClass.instance;
    }

    /**
     * The five-argument CubeInput defers opening the cube until the job pulls rows; dimensions and
     * filters come from the builder, the row layout from the DTO.
     */
    public Input createCubeInput(OlapDataExtractingDTO dto, OlapSQLBuilder sqlBuilder) {
        return new CubeInput(dto.buildOlapRowMeta(), dto.getCubeCatelog(), dto.getDataSourceTypeEnum(), sqlBuilder.getSelectDims(), sqlBuilder.getDimFilters());
    }

    public JobSession execute(OlapDataExtractingDTO dto,Long modelId,OlapSQLBuilder sqlBuilder,Map<String,Map<String, Long>> entityNumberTransIdMap) {
        // Target detail-model layout, handed to the reduce function together with the cube input's
        // own layout.
        RowMeta newRowMeta = FAFDataSyncUtil.getDetailModelRowMeta(modelId);
        JobSession session = AlgoX.createSession("pa_sync_data_" + dto.getDataSourceTypeEnum().toString(), ResManager.loadKDString("盈利能力分析数据同步", "FAFDataSyncHelper_0", "macc-faf-business"));
        Input cubeInput = createCubeInput(dto ,sqlBuilder);
        DataSetX dataSetX = session.fromInput(cubeInput);
        // Rows sharing the builder's group-by field values form one group, and each group is
        // reduced once.
        Grouper groupBy = dataSetX.groupBy(sqlBuilder.getGroupByFields());
        DataSetX dataSetXResult = groupBy.reduceGroup(
                new FAFOlapDataProcessFunction(newRowMeta,dataSetX.getRowMeta(),dto,entityNumberTransIdMap));
        //添加系统默认字段
        Date date = new Date();
        if(dto.isHaveTime()) {
            dataSetXResult = dataSetXResult.addFields(new Field[] { new Field("createtime", DataType.TimestampType) },
                    new Object[] { date });
        }
        if(dto.isCreateStamp()) {
            dataSetXResult = dataSetXResult.addFields(new Field[] { new Field("createstamp", DataType.LongType) },
                    new Object[] { date.getTime()});
        }

        // The insert SQL is built from the row meta after the optional fields are added, so its
        // columns follow the output order. The source code is wrapped in single quotes to become a
        // string literal for fsourceformid.
        DbOutput insertOutput = new DbOutput("fias",
                getInsertSQL(dataSetXResult.getRowMeta(),dto.getAnalysisModelDyObj(),"" + "'" + dto.getDataSourceTypeEnum().getCode() + "'" + ""),
                dataSetXResult.getRowMeta());
        dataSetXResult.output(insertOutput);

        // The session is returned without being committed here.
        return session;
    }

    /**
     * Every row field x maps to column fx of table t_<tableNumber>, then seven fixed columns
     * follow: six status flags set to 0 and fsourceformid set to formId. Example: fields amount
     * and account give famount, faccount plus those seven.
     */
    public String getInsertSQL(RowMeta rowMeta, String tableNumber,String formId) {
        FAFSQLBuilder builder = new FAFSQLBuilder("t_" + tableNumber);
        for (String fieldName : rowMeta.getFieldNames()) {
            builder.insert("f" + fieldName);
        }
        return builder.insert("fcollectstatus", "0").insert("foperationstatus", "0")
                .insert("fdatastatus", "0").insert("fdel", "0").insert("fsituationtype", "0").insert("foffstatus", "0")
                .insert("fsourceformid",formId).toInsertSQL();
    }

    /***
     * 按维度查询维度成员编码与ID的映射
     * @param olapDataExtDTO
     * @param sqlBuilder
     * @return
     */
    public Map<String, Map<String, Long>> getEntityNumberTransIdMap(OlapDataExtractingDTO olapDataExtDTO,OlapMultipleSplitSQLBuilder sqlBuilder) {
        // Keyed by dimension name; each value maps a member number to its entity ID.
        Map<String, Map<String, Long>> dimEntityNumberTransIdMap = new HashMap<>(10);
        Map<String,String> dimEntityMapping = olapDataExtDTO.getDimEntityMapping();
        Long moduleId = olapDataExtDTO.getModuleId();
        Map<Integer,List<String>> selectDimensions = olapDataExtDTO.getSelectDimensionMap();
        List<String> transDimsList = selectDimensions.get(FAFOlapSelectTypeEnum.TRANS_TYPE.getIntCode());
        Map<String, Set<String>> dimFilters = sqlBuilder.getDimFilters();
        for (Map.Entry<String, Set<String>> dimEntry : dimFilters.entrySet()) {
            // Dimensions listed under TRANS_TYPE get no lookup from their filters, though the
            // second pass can still resolve them from used members.
            if (transDimsList.contains(dimEntry.getKey())) {
                continue;
            }
            // Members are looked up by number within the current model in the entity mapped to the
            // dimension; numbers with no matching row are simply absent from the inner map.
            QFilter qFilter = new QFilter("number", "in", dimEntry.getValue());
            qFilter.and(new QFilter("model", "=", moduleId));
            String entity = dimEntityMapping.get(dimEntry.getKey());
            // try-with-resources closes the DataSet even if reading it throws.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "kd.macc.faf.engine.task.impl.FAFOlapDataSyncTaskBuilder.build", entity, "number, id",
                    qFilter.toArray(), null)) {
                Map<String, Long> numberIdMap = new HashMap<>(dimEntry.getValue().size());
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    numberIdMap.put(next.getString("number"), next.getLong("id"));
                }
                dimEntityNumberTransIdMap.put(dimEntry.getKey(), numberIdMap);
            }
        }
        Map<String, Set<String>> usedDimMemberMap = sqlBuilder.getUsedDimMemberMap();
        for (Map.Entry<String, Set<String>> memberEntry : usedDimMemberMap.entrySet()) {
            String changeDimension = memberEntry.getKey();
            // Dimensions already resolved from filters keep that map, even an empty one; only the
            // rest are looked up from the members actually used in the cube.
            if (null != dimEntityNumberTransIdMap.get(changeDimension)) {
                continue;
            }
            Set<String> olapDimMember = memberEntry.getValue();
            String entity = dimEntityMapping.get(changeDimension);
            QFilter qFilter = new QFilter("number", "in", olapDimMember);
            qFilter.and(new QFilter("model", "=", moduleId));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "kd.macc.faf.engine.task.impl.FAFOlapDataSyncTaskBuilder.build", entity, "number, id",
                    qFilter.toArray(), null)) {
                Map<String, Long> numberIdMap = new HashMap<>(olapDimMember.size());
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    numberIdMap.put(next.getString("number"), next.getLong("id"));
                }
                dimEntityNumberTransIdMap.put(changeDimension, numberIdMap);
            }
        }
        return dimEntityNumberTransIdMap;
    }

    /**
     * 校验配置场景获得的维度成员
     * @param olapDataExtDTO
     * @return
     */
    public OlapMultipleSplitSQLBuilder validateDimMembersAndGetSQlBuilder(OlapDataExtractingDTO olapDataExtDTO) {
        String cubeNumber = olapDataExtDTO.getCubeCatelog();
        Map<String, Set<String>> dimensionFilters = olapDataExtDTO.getDimFilters();
        OlapFromServiceEnum dataSourceTypeEnum = olapDataExtDTO.getDataSourceTypeEnum();
        List<String> measureDimensions = olapDataExtDTO.getSelectDimensionMap().get(FAFOlapSelectTypeEnum.TRANS_TYPE.getIntCode());
        Set<String> changeRowKeys = new HashSet<>(olapDataExtDTO.getSelectDimensionMap().get(FAFOlapSelectTypeEnum.CHANGE_ROWKEY_TYPE.getIntCode()));
        // 校验配置场景获得的维度成员
        Map<String, Set<String>> validateDimFilterMap = KdOlapServerHelper.validateDimMemTasks(dimensionFilters, null, cubeNumber, dataSourceTypeEnum);
        Map<String, Set<String>> usedDimMemberMap = KdOlapServerHelper.acquireUsedDimMemTasks(changeRowKeys, validateDimFilterMap, cubeNumber, dataSourceTypeEnum);
        // 确定拆分维度的顺序
        LinkedList<String> splitDimNames = new LinkedList<>();
        List<Map.Entry<String, Set<String>>> sortBufList = new ArrayList<>(usedDimMemberMap.entrySet());
        // 按成员数从多到少排序
        Collections.sort(sortBufList,
                (src, target) -> target.getValue().size() - src.getValue().size());
        // 实体和会计科目优先
        if(changeRowKeys.contains("Entity")){
            splitDimNames.add("Entity");
        }
        if(changeRowKeys.contains("Account")){
            splitDimNames.add("Account");
        }
        for(Map.Entry<String, Set<String>> entry: sortBufList){
            if(!splitDimNames.contains(entry.getKey())){
                splitDimNames.add(entry.getKey());
            }
        }
        // 把查询维度放到末尾
        for (Map.Entry<String, Set<String>> en : dimensionFilters.entrySet()) {
            if (!measureDimensions.contains(en.getKey()) && !splitDimNames.contains(en.getKey())) {
                splitDimNames.add(en.getKey());
            }
        }
        boolean ignoreMeasureNull = false;
        // Statistics are gathered for the first split dimension only; if no dimension was added,
        // getFirst throws NoSuchElementException.
        FAFOlapDataStatisticsInfo olapDataStatisticsInfo = KdOlapServerHelper.queryDimMemComboStatistics(
                cubeNumber, splitDimNames.getFirst(), null, validateDimFilterMap, ignoreMeasureNull,
                dataSourceTypeEnum);
        OlapMultipleSplitSQLBuilder multipleSplitSQLBuilder = new OlapMultipleSplitSQLBuilder(cubeNumber,validateDimFilterMap,ignoreMeasureNull,olapDataStatisticsInfo,FAFCommonConstans.OLAP_LIMITCOUNT,splitDimNames,dataSourceTypeEnum);
        multipleSplitSQLBuilder.batchAddSelectDimensions(olapDataExtDTO.getSelectDimensionMap());
        // Select dimensions are registered before the split starts; the used-member map is
        // attached afterwards for getEntityNumberTransIdMap to read.
        multipleSplitSQLBuilder.startSplitTask();
        multipleSplitSQLBuilder.setUsedDimMemberMap(usedDimMemberMap);
        return multipleSplitSQLBuilder;
    }

}
