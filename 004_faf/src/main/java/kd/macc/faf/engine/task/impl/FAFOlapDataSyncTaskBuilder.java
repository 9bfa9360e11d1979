/*
 * Builds an OLAP data query task that reads cube data and writes it into a target analysis model.
 * build first validates the extraction DTO and then calls buildOlapSplitSQLBuilder. That method
 * works out the order of the split dimensions, gets a record-count statistic from the OLAP server
 * and returns a configured split SQL builder. build then resolves each non-measure dimension's
 * member numbers to entity ids, and returns either a row-to-column sync task or a simple
 * single-measure task, depending on needTransformField.
 */
package kd.macc.faf.engine.task.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.constant.FAFCommonConstans;
import kd.macc.faf.dto.OlapDataExtractingDTO;
import kd.macc.faf.engine.model.FAFOlapDataStatisticsInfo;
import kd.macc.faf.engine.task.IBuilder;
import kd.macc.faf.engine.task.impl.olap.AbstractOlapDataQueryTask;
import kd.macc.faf.engine.task.impl.olap.FAFOlapDataSyncTask;
import kd.macc.faf.engine.task.impl.olap.FAFSimpleOlapDataSyncTask;
import kd.macc.faf.enums.FAFOlapSelectTypeEnum;
import kd.macc.faf.olap.KdOlapServerHelper;
import kd.macc.faf.olap.OlapMultipleSplitSQLBuilder;

/**
 *  构建OLAP数据同步任务
 *  从OLAP查询数据后写入目标分析模型
 */
public class FAFOlapDataSyncTaskBuilder implements IBuilder<AbstractOlapDataQueryTask> {
    /**
     * 是否需要进行行转列操作
     */
    private boolean needTransformField;

    /**
     * 拆分维度顺序：Entity,Account,其余维度
     */
    private LinkedList<String> splitDimNames = new LinkedList<>();

    /**
     * Total record count from the OLAP statistics query; it is filled in while the split builder
     * is prepared and passed to whichever task build creates.
     */
    private int recordCnt;

    /**
     * Defaults to the row-to-column path; the DTO constructor chains here, so both constructors
     * start with transformation on until setNeedTransformField changes it.
     */
    public FAFOlapDataSyncTaskBuilder() {
        this.needTransformField = true;
    }

    /**
     * Extraction settings that build, buildOlapSplitSQLBuilder and validateCacheParam all read;
     * this constructor leaves it null.
     */
    private OlapDataExtractingDTO olapDataExtDTO;

    public FAFOlapDataSyncTaskBuilder(OlapDataExtractingDTO olapDataExtDTO) {
        this();
        this.olapDataExtDTO = olapDataExtDTO;
    }

    /**
     * 初始化拆分信息
     *
     * @param cubeNumber
     * @param ignoreMeasureNull
     * @param taskId
     * @return 拆分SQL构建器
     */
    protected OlapMultipleSplitSQLBuilder buildOlapSplitSQLBuilder(String cubeNumber, boolean ignoreMeasureNull, Long taskId) {
        // Maximum rows per split query, handed to the SQL builder.
        int limitCount = FAFCommonConstans.OLAP_LIMITCOUNT;
        // 配置的需要返回到sql中的select维度
        Map<Integer, List<String>> selectDimensions = olapDataExtDTO.getSelectDimensionMap();
        /**
         * 确保TRANS_TYPE 的key是存在的
         */
        Set<String> measureDimensions = new HashSet<>(selectDimensions.get(FAFOlapSelectTypeEnum.TRANS_TYPE.getIntCode()));
        // The raw filters, not the validated ones, decide which extra dimensions join the split
        // list further down.
        Map<String, Set<String>> dimensionFilters = olapDataExtDTO.getDimFilters();
        // 修正维度的过滤信息    不返回olap不存在的成员
        Map<String, Set<String>> validateDimsFilters = KdOlapServerHelper.validateDimMemTasks(dimensionFilters, taskId, cubeNumber, olapDataExtDTO.getDataSourceTypeEnum());
        // 需要更换rowkey的维度
        Set<String> changeRowKey = new HashSet<>(selectDimensions.get(FAFOlapSelectTypeEnum.CHANGE_ROWKEY_TYPE.getIntCode()));
        // 获取需要更换rowkey的维度实际使用的维度成员
        Map<String, Set<String>> usedDimMemberMap = KdOlapServerHelper.acquireUsedDimMemTasks(changeRowKey, validateDimsFilters, cubeNumber, olapDataExtDTO.getDataSourceTypeEnum());
        // 按维度成员数量降序排列
        List<Map.Entry<String, Set<String>>> sortBufList = new ArrayList<>(usedDimMemberMap.entrySet());
        // Compares sizes by subtraction for a descending order, e.g. Dept with 30 members sorts
        // before Product with 5.
        Collections.sort(sortBufList, (src, target) -> target.getValue().size() - src.getValue().size());
        // Entity and Account, when present, are always placed first regardless of member count;
        // the contains checks below keep every name in the list unique.
        if (changeRowKey.contains("Entity")) {
            splitDimNames.add("Entity");
        }
        if (changeRowKey.contains("Account")) {
            splitDimNames.add("Account");
        }
        // 其余需要更换rowkey的维度按维度成员数量降序放入拆分维度
        for (Map.Entry<String, Set<String>> entry : sortBufList) {
            if (!splitDimNames.contains(entry.getKey())) {
                splitDimNames.add(entry.getKey());
            }
        }
        // 过滤维度中不是度量的维度也参与拆分
        for (Map.Entry<String, Set<String>> en : dimensionFilters.entrySet()) {
            // Measure (TRANS_TYPE) dimensions are never split on; any other filtered dimension not
            // yet listed is appended.
            if (!measureDimensions.contains(en.getKey()) && !splitDimNames.contains(en.getKey())) {
                splitDimNames.add(en.getKey());
            }
        }
        // 以首个拆分维度统计维度组合的记录数
        FAFOlapDataStatisticsInfo olapDataStatisticsInfo = KdOlapServerHelper.queryDimMemComboStatistics(cubeNumber,
                splitDimNames.getFirst(), null, validateDimsFilters, ignoreMeasureNull, olapDataExtDTO.getDataSourceTypeEnum());
        OlapMultipleSplitSQLBuilder sqlBuilder = new OlapMultipleSplitSQLBuilder(cubeNumber, validateDimsFilters, ignoreMeasureNull,
                olapDataStatisticsInfo, limitCount, splitDimNames, olapDataExtDTO.getDataSourceTypeEnum());
        sqlBuilder.batchAddSelectDimensions(selectDimensions);
        // The long total is narrowed to int for recordCnt.
        setRecordCnt(((int) olapDataStatisticsInfo.getTotalRecCnt()));
        sqlBuilder.startSplitTask();
        // Attached so build can read the used members back through getUsedDimMemberMap without
        // querying the server again.
        sqlBuilder.setUsedDimMemberMap(usedDimMemberMap);
        return sqlBuilder;
    }

    @Override
    public AbstractOlapDataQueryTask build(Map<String, Object> param, Object... objects) {
        // 配置的olap数据源的分组号码
        String cubeNumber = olapDataExtDTO.getCubeCatelog();
        if (StringUtils.isEmpty(cubeNumber)) {
            // Validation happens before any OLAP or database query is issued.
            throw new KDBizException("需要传入目标OLAP的分组名称。");
        }
        Map<String, Set<String>> dimensionFilters = olapDataExtDTO.getDimFilters();
        if (dimensionFilters == null || dimensionFilters.isEmpty()) {
            throw new KDBizException("维度过滤条件不能全部为空！");
        }
        Map<List<String>, String> transformFieldIndexMap = olapDataExtDTO.getTransformFieldIndexMap();
        // When transformation is on, a missing mapping fails here, so branch #1 below is the only
        // one reachable while needTransformField is true.
        if (needTransformField && (transformFieldIndexMap == null || transformFieldIndexMap.isEmpty())) {
            throw new KDBizException("需要进行列转换行，则缺失转换的映射信息！");
        }
        // 当前数据同步任务的id
        Long taskId = ((Long) param.get("datasynctask"));
        // Both flags are fixed here and shared by the statistics query, the SQL builder and the
        // created task.
        boolean allowDimNull = true;
        boolean ignoreMeasureNull = false;
        // 配置的需要返回到sql中的select维度
        Map<Integer, List<String>> selectDimensions = olapDataExtDTO.getSelectDimensionMap();
        // 初始化拆分信息
        OlapMultipleSplitSQLBuilder multipleSQLBuilder = buildOlapSplitSQLBuilder(cubeNumber, ignoreMeasureNull, taskId);
        List<String> transDimsList = selectDimensions.get(FAFOlapSelectTypeEnum.TRANS_TYPE.getIntCode());
        // key = 维度名 ,value = map[number,id]
        Map<String, Map<String, Long>> dimEntityNumberTransIdMap = new HashMap<>(10);
        Map<String, String> dimEntityMapping = olapDataExtDTO.getDimEntityMapping();
        Long moduleId = olapDataExtDTO.getModuleId();
        // Filters are taken from the SQL builder, which was constructed with the validated
        // filters.
        Map<String, Set<String>> dimFilters = multipleSQLBuilder.getDimFilters();
        for (Map.Entry<String, Set<String>> dimEntry : dimFilters.entrySet()) {
            // Measure dimensions carry measure members rather than entity numbers, so they are not
            // resolved to ids.
            if (transDimsList.contains(dimEntry.getKey())) {
                continue;
            }
            // Looks up ids by number within the current model; numbers with no matching row are
            // simply absent from the resulting map.
            QFilter qFilter = new QFilter("number", "in", dimEntry.getValue());
            qFilter.and(new QFilter("model", "=", moduleId));
            String entity = dimEntityMapping.get(dimEntry.getKey());
            // 根据number查询id
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.faf.engine.task.impl.FAFOlapDataSyncTaskBuilder.build", entity,
                    "number, id", qFilter.toArray(), null)) {
                // Sized to the number of requested members, since at most that many rows match.
                Map<String, Long> numberIdMap = new HashMap<>(dimEntry.getValue().size());
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    numberIdMap.put(next.getString("number"), next.getLong("id"));
                }
                dimEntityNumberTransIdMap.put(dimEntry.getKey(), numberIdMap);
            }
        }
        /**
         * 需要更换rowkey的维度中尚未处理的，同样根据number查询id
         */
        Map<String, Set<String>> usedDimMemberMap = multipleSQLBuilder.getUsedDimMemberMap();
        // A dimension already resolved by the filter loop is skipped, so each dimension is queried
        // at most once.
        for (Map.Entry<String, Set<String>> memberEntry : usedDimMemberMap.entrySet()) {
            String changeDimension = memberEntry.getKey();
            if (dimEntityNumberTransIdMap.get(changeDimension) != null) {
                continue;
            }
            Set<String> olapDimMember = memberEntry.getValue();
            String entity = dimEntityMapping.get(changeDimension);
            QFilter qFilter = new QFilter("number", "in", olapDimMember);
            qFilter.and(new QFilter("model", "=", moduleId));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.macc.faf.engine.task.impl.FAFOlapDataSyncTaskBuilder.build", entity,
                    "number, id", qFilter.toArray(), null)) {
                Map<String, Long> numberIdMap = new HashMap<>(olapDimMember.size());
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    numberIdMap.put(next.getString("number"), next.getLong("id"));
                }
                dimEntityNumberTransIdMap.put(changeDimension, numberIdMap);
            }
        }

        // Name of the analysis model entity that receives the synced rows.
        String outputTargetEntityName = olapDataExtDTO.getAnalysisModelDyObj();
        // #1 需要行列转换的OLAP数据获取任务
        if (needTransformField && transformFieldIndexMap != null && !transformFieldIndexMap.isEmpty()) {
            // The record start offset is 0 and the full transform mapping is passed along for the
            // row-to-column conversion.
            return new FAFOlapDataSyncTask(taskId, 0L, multipleSQLBuilder, outputTargetEntityName, transformFieldIndexMap,
                    olapDataExtDTO.getFieldMappings(), allowDimNull, ignoreMeasureNull, recordCnt, olapDataExtDTO.getDefaultValueMap(),
                    dimEntityNumberTransIdMap, olapDataExtDTO.getMappingRelationShipDTOs());
        } else {
            // #2 不需要行列转换的数据同步，只取一个度量成员
            String dimMemberNumber = transformFieldIndexMap == null || transformFieldIndexMap.isEmpty() ? "FMONEY" :
                    (((String[]) transformFieldIndexMap.values().toArray(new String[0]))[0]);
            return new FAFSimpleOlapDataSyncTask(taskId, 0L, multipleSQLBuilder, outputTargetEntityName,
                    olapDataExtDTO.getFieldMappings(), allowDimNull, ignoreMeasureNull, dimMemberNumber, recordCnt, olapDataExtDTO.getDefaultValueMap(), dimEntityNumberTransIdMap, olapDataExtDTO.getMappingRelationShipDTOs());
        }
    }

    /**
     * Checks the DTO fields a cached run needs, including the target entity and field mappings
     * that build does not check; it either throws a localized KDBizException or returns true,
     * never false.
     */
    public boolean validateCacheParam() {
        Map<String, Set<String>> dimensionFilters = olapDataExtDTO.getDimFilters();
        if (dimensionFilters == null || dimensionFilters.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("维度过滤条件不能全部为空。", "FAFOlapDataSyncTaskBuilder_3", "macc-faf-common", new Object[0]));
        }
        if (needTransformField && (olapDataExtDTO.getTransformFieldIndexMap() == null || olapDataExtDTO.getTransformFieldIndexMap().isEmpty())) {
            throw new KDBizException(ResManager.loadKDString("需要进行列转换行，则缺失转换的映射信息。", "FAFOlapDataSyncTaskBuilder_4", "macc-faf-common", new Object[0]));
        }
        if (StringUtils.isEmpty(olapDataExtDTO.getAnalysisModelDyObj())) {
            throw new KDBizException(ResManager.loadKDString("目标输出的实体对象名称为空。", "FAFOlapDataSyncTaskBuilder_5", "macc-faf-common", new Object[0]));
        }
        if (olapDataExtDTO.getFieldMappings() == null || olapDataExtDTO.getFieldMappings().isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("原始维度编码与实体维度编码映射为空。", "FAFOlapDataSyncTaskBuilder_6", "macc-faf-common", new Object[0]));
        }
        return true;
    }

    public boolean isNeedTransformField() {
        return needTransformField;
    }

    /**
     * Must be set before build; false selects the simple single-measure task.
     */
    public void setNeedTransformField(boolean needTransformField) {
        this.needTransformField = needTransformField;
    }

    public LinkedList<String> getSplitDimNames() {
        return splitDimNames;
    }

    /**
     * buildOlapSplitSQLBuilder appends to this list rather than replacing it, so a list passed
     * here seeds the split order.
     */
    public void setSplitDimNames(LinkedList<String> splitDimNames) {
        this.splitDimNames = splitDimNames;
    }

    public int getRecordCnt() {
        return recordCnt;
    }

    /**
     * Also set internally from the statistics total when the split builder is prepared,
     * overwriting any earlier value.
     */
    public void setRecordCnt(int recordCnt) {
        this.recordCnt = recordCnt;
    }
}
