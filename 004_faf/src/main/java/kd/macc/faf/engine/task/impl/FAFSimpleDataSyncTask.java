/*
 * Copies rows from a source query straight into a target entity, producing one output record per
 * source row. initializeTaskJob pairs each mapped target property with its source column by
 * position, and picks the flex fields that appear in the select list. It also builds the
 * relationship transformer when none was set. processQueryReader left-joins the source data set to
 * gl_assist once per flex field, then fills each record with defaults, mapped values, condition
 * results, relationship values and source ids, and saves the records in batches of batchCount.
 * processQueryReader reads outputDimDynProps, sourceFieldNames and flexProperty, which
 * initializeTaskJob fills, so initializeTaskJob must run first.
 */
package kd.macc.faf.engine.task.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.engine.task.AbstractRdbDataQueryTask;
import kd.macc.faf.engine.transformer.RelationShipWritePosTransformer;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.helper.GLVoucherHelper;
import kd.macc.faf.rdb.RdbSQLSplitTaskIterator;
import kd.macc.faf.stream.pipe.IExceptionListener;
import kd.macc.faf.util.CalculateCondition;
import kd.macc.faf.util.ConditionExecutor;

/**
 * <p>
 * 直接数据同步
 * 将源表明细直接写入目标表，由用户完全确定明细数据的来源。
 * </p>
 */
public class FAFSimpleDataSyncTask extends AbstractRdbDataQueryTask {
    private static final Log logger = LogFactory.getLog(FAFSimpleDataSyncTask.class);
    private static final String ALGO_KEY = "PASimpleDataSyncTask.processQueryReader";
    protected Map<String, String> fieldMappings;
    protected Map<String, Object> defaultValueMap;
    protected IDataEntityProperty[] outputDimDynProps;
    protected List<String> sourceFieldNames;
    protected int batchCount;
    protected Map<String, CalculateCondition> conditionMap;
    protected List<String> flexProperty;
    protected RelationShipWritePosTransformer relationShipWritePosLookupService;

    @Override
    public void initializeTaskJob() {
        // 构造一次字段属性和别名列表
        List<IDataEntityProperty> dimPropList = new LinkedList<>();
        // Both lists are filled in the same pass over fieldMappings, so index i of
        // outputDimDynProps matches index i of sourceFieldNames; processQueryReader depends on
        // this pairing.
        sourceFieldNames = new ArrayList<>(fieldMappings.size());

        int i = 0;
        for (Map.Entry<String, String> entry : fieldMappings.entrySet()) {
            dimPropList.add(outputDynEntity.getProperty(entry.getKey()));
            sourceFieldNames.add(entry.getValue());
        }
        this.outputDimDynProps = dimPropList.toArray(new IDataEntityProperty[0]);

        //记录查询语句中包含的辅助资料字段
        Set<String> flexFieldSet = new HashSet<>(Arrays.asList(splitTaskIterator.getSelectFields().split(",")));
        // Keeps only those flex properties of the source entity that are actually selected; each
        // one later causes one join against gl_assist.
        flexProperty = EntityMetaHelper.matchFlexProperty(splitTaskIterator.getEntityNumber()).stream().filter(new Predicate<String>() {
            @Override
            public boolean test(String s) {
                return flexFieldSet.contains(s);
            }
        }).collect(Collectors.toList());

        // A transformer injected through the setter is kept, and one is built from the mapping
        // DTOs only when none was set.
        if (relationShipWritePosLookupService == null) {
            relationShipWritePosLookupService = RelationShipWritePosTransformer.buildRelationShipWritePosTransformer(getOutputTargetEntityName(),
                    mappingRelationShipDTOList);
        }

    }

    public FAFSimpleDataSyncTask(Serializable taskKey,
                                 Serializable version,
                                 IExceptionListener exceptionListener,
                                 MainEntityType outputDynEntity,
                                 RdbSQLSplitTaskIterator splitTaskIterator,
                                 Map<String, String> fieldMappings,
                                 Map<String, Object> defaultValueMap,
                                 int totalStatisticsPoints,
                                 Long analysisModelId,
                                 Map<String, CalculateCondition> conditionMap) {
        super(taskKey, version, exceptionListener, outputDynEntity, splitTaskIterator, analysisModelId);

        this.fieldMappings = fieldMappings;
        this.defaultValueMap = defaultValueMap;
        this.taskResult = 0L;
        this.totalStatisticsPoints = totalStatisticsPoints;
        this.conditionMap = conditionMap;

        // Fixes both the save batch size and how many target ids are reserved at a time.
        this.batchCount = 1500;
    }

    /**
     * Returns the number of rows read from the joined set, not the count the writer reports as
     * saved.
     */
    @Override
    public long processQueryReader(QFilter[] qFilter, DataSet dataSet) {
        int saveCount = 0;
        final String sourceNumber = splitTaskIterator.getEntityNumber();

        // The try-with-resources closes the joined set, gl_assist and the given dataSet, whether
        // the loop ends normally or a save throws.
        try (
                DataSet dssource = dataSet;

                DataSet dsglassist = QueryServiceHelper.queryDataSet(ALGO_KEY, "gl_assist", "id,assvals", null, null);

                final DataSet dsjoin = leftJoinList(dssource, dsglassist, flexProperty);
        ) {
            DynamicObject[] writeDataBuffer = new DynamicObject[batchCount];
            int row = 0;
            // Ids are reserved per batch for the table "t_" plus the entity name; buffer slot
            // row-1 always takes targetIds[row-1], and a fresh block is fetched after each full
            // flush.
            long[] targetIds = DBServiceHelper.genLongIds("t_" + this.outputDynEntity.getName(), batchCount);
            // createtime is written only when the target entity defines that property.
            final boolean hasCreateTimeField = EntityMetadataCache
                    .getDataEntityType(this.outputDynEntity.getName())
                    .getProperty("createtime") != null;
            // One timestamp is shared by every row of this call, whereas createstamp below is
            // taken per row.
            final Date now = new Date();
            DynamicObject dynObj;
            Row next;
            while (dsjoin.hasNext()) {
                next = dsjoin.next();
                saveCount++;
                dynObj = new DynamicObject(this.outputDynEntity);
                writeDataBuffer[row++] = dynObj;
                long targetId = targetIds[row - 1];
                long sourceId = next.getLong("id");
                dynObj.set("id", targetId);
                if (hasCreateTimeField) {
                    dynObj.set("createtime", now);
                }
                // Defaults are written first, so mapped values and condition results set later
                // overwrite any key they share.
                for (Map.Entry<String, Object> entry : defaultValueMap.entrySet()) {
                    dynObj.set(entry.getKey(), entry.getValue());
                }

                for (int i = 0; i < outputDimDynProps.length; i++) {
                    final IDataEntityProperty property = outputDimDynProps[i];
                    final String sourceFiledName = sourceFieldNames.get(i);
                    boolean isFlexField = false;
                    // A source name that starts with a flex field name is read from the joined
                    // JSON column; for example, flex field "f1" and source name "f1a" read column
                    // "f1assvals", and the map key is the name returned by delFlexFieldPrefix.
                    for (String flexfield : flexProperty) {
                        // 分录/单据头辅助资料处理
                        if (sourceFiledName.startsWith(flexfield)) {
                            String flexfieldVal = next.getString(flexfield + "assvals");
                            // When assvals is null or empty, the property is left as it is (a
                            // default may remain), and the direct column read below is still
                            // skipped.
                            if (StringUtils.isNotEmpty(flexfieldVal)) {
                                // 将json字符串解析为Map
                                Map<String, String> flexfieldValMap = SerializationUtils.fromJsonString(flexfieldVal, Map.class);
                                // 先把前缀切掉
                                String fieldName = GLVoucherHelper.delFlexFieldPrefix(sourceFiledName, flexfield);
                                property.setValueFast(dynObj, flexfieldValMap.get(fieldName));
                            }
                            isFlexField = true;
                            //找到目标辅助资料字段，退出循环
                            break;
                        }
                    }
                    // All other fields are copied directly from the source column of the same
                    // position.
                    if (!isFlexField){
                        Object o = next.get(sourceFiledName);
                        property.setValueFast(dynObj, o);
                    }
                }
                // Conditions run after the field mapping, so their non-null results win, and the
                // relationship conversion runs after that so it sees the finished record.
                setConditionValue(next, dynObj);
                dynObj.set("del", this.taskKey);
                setRelationShipValue(dynObj);
                // 记录原始数据ID
                dynObj.set("sourceformid", sourceNumber);
                dynObj.set("sourcebillid", sourceId);
                dynObj.set("createstamp", System.currentTimeMillis());

                // With batchCount 1500 and 3200 rows, this saves 1500 twice, and the last 200 go
                // through the trailing copyOf below.
                if (row == writeDataBuffer.length) {
                    this.saveBufferRecords(writeDataBuffer);
                    writeDataBuffer = new DynamicObject[batchCount];
                    targetIds = DBServiceHelper.genLongIds("t_" + this.outputDynEntity.getName(), batchCount);
                    row = 0;
                }
            }
            // The partial batch is trimmed so that no null slots reach the writer.
            if (row > 0) {
                this.saveBufferRecords(Arrays.<DynamicObject>copyOf(writeDataBuffer, row));
            }
        }
        return saveCount;
    }

    /**
     * Null results are skipped so they never clear a value already set by the defaults or the
     * mapping.
     */
    protected void setConditionValue(Row row, DynamicObject dynObj) {
        // 应用条件
        for (Map.Entry<String, CalculateCondition> entry : this.conditionMap.entrySet()) {
            Object v = ConditionExecutor.exeMeasureCondition(row, entry.getValue());

            if (v == null) {
                continue;
            }
            dynObj.set(entry.getKey(), v);
        }
    }

    /**
     * <p>设置主体数据关系视图</p>
     *
     * @param dynObj 主体数据
     */
    protected void setRelationShipValue(DynamicObject dynObj) {
        if (this.relationShipWritePosLookupService != null) {
            this.relationShipWritePosLookupService.convert(dynObj);
        }
    }

    /**
     * Statistics record the attempted count and the count the writer returned; on failure the
     * listener is told first, and the rethrow aborts processQueryReader.
     */
    protected void saveBufferRecords(Object[] srcDatas) {
        try {
            int writeCnt = BusinessDataWriter.save(this.outputDynEntity, srcDatas).length;
            updateTaskStatistics(srcDatas.length, writeCnt, 0);
        } catch (Exception e) {
            onException(e);
            // rethrow the exception, let the task fail
            throw e;
        }
    }

    /**
     * Chains one left join per flex field, each against its own copy of gl_assist; with an empty
     * list the source set is returned unchanged.
     */
    protected DataSet leftJoinList(final DataSet dssource, final DataSet dsglassist, List<String> list) {
        DataSet dsleft = dssource;
        DataSet dsright = dsglassist;
        for (String property : list) {
            dsleft = leftJoin(dsleft, dsright.copy(), property);
        }
        return dsleft;
    }

    /**
     * Joins the flex field value to gl_assist id, keeping every left column and adding assvals as
     * property+"assvals"; unmatched rows get null there, which the caller treats as empty.
     */
    protected DataSet leftJoin(final DataSet dsleft, final DataSet dsright, String property) {
        DataSet dsJoin = dsleft.leftJoin(dsright).on(property, "id")
                .select(dsleft.getRowMeta().getFieldNames(), new String[]{"assvals as " + property + "assvals"}).finish();
        return dsJoin;
    }

    public Map<String, String> getFieldMappings() {
        return fieldMappings;
    }

    public Map<String, Object> getDefaultValueMap() {
        return defaultValueMap;
    }

    public Map<String, CalculateCondition> getConditionMap() {
        return conditionMap;
    }

    public RelationShipWritePosTransformer getRelationShipWritePosLookupService() {
        return relationShipWritePosLookupService;
    }

    public void setRelationShipWritePosLookupService(RelationShipWritePosTransformer relationShipWritePosLookupService) {
        this.relationShipWritePosLookupService = relationShipWritePosLookupService;
    }
}
