/*
 * Copies general-ledger voucher rows into the analysis model's output entity, one output record
 * per source row, saving them in batches. initializeTaskJob first narrows flexProperty to the flex
 * dimension fields that both belong to gl_voucher and appear in the split iterator's select list.
 * processQueryReader then joins each source DataSet with the gl_assist table. For every dimension
 * field that starts with one of those flex fields, it reads the value from that field's JSON
 * assvals column instead of a plain column. Other values come from defaults, condition expressions
 * and relationship fields handled by the superclass.
 */
package kd.macc.faf.engine.task.impl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.helper.GLVoucherHelper;
import kd.macc.faf.rdb.RdbSQLSplitTaskIterator;
import kd.macc.faf.stream.pipe.IExceptionListener;
import kd.macc.faf.util.CalculateCondition;

/**
 * @Description 总账分析模型，取数流水任务
 */
public class FAFGLVoucherDataSyncTask extends FAFSimpleDataSyncTask {

    /**
     * Algo key passed to QueryServiceHelper.queryDataSet for the gl_assist query.
     */
    private static final String ALGO_KEY = "PAGLVoucherDataSyncTask.processQueryReader";

    /**
     * All arguments go straight to FAFSimpleDataSyncTask; nothing voucher-specific happens until
     * initializeTaskJob.
     */
    public FAFGLVoucherDataSyncTask(Serializable taskKey, Serializable version, IExceptionListener exceptionListener,
                                    MainEntityType outputDynEntity, RdbSQLSplitTaskIterator splitTaskIterator, Map<String, String> fieldMappings,
                                    Map<String, Object> defaultValueMap, int totalStatisticsPoints, Long analysisModelId,
                                    Map<String, CalculateCondition> conditionMap) {
        super(taskKey, version, exceptionListener, outputDynEntity, splitTaskIterator, fieldMappings, defaultValueMap,
                totalStatisticsPoints, analysisModelId, conditionMap);
    }

    @Override
    public void initializeTaskJob() {
        super.initializeTaskJob();
        // 流水表上，动态对象字段包含的核算维度字段
        final Set<String> flexFieldSet = new HashSet<>(Arrays.asList(splitTaskIterator.getSelectFields().split(",")));
        // 与源数据表一致
        this.flexProperty = EntityMetaHelper.matchFlexProperty("gl_voucher").stream().filter(new Predicate<String>() {
            @Override
            public boolean test(String s) {
                return flexFieldSet.contains(s);
            }
        }).collect(Collectors.toList());
    }

    @Override
    public long processQueryReader(QFilter[] qFilter, DataSet dataSet) {
        int saveCount = 0;
        String sourceNumber = splitTaskIterator.getEntityNumber();

        // Both the incoming dataSet and the gl_assist query are closed when the method exits, so
        // the caller cannot reuse dataSet afterwards. The gl_assist query has no filter, so that
        // whole table is read on each call.
        try (DataSet dssource = dataSet;
             DataSet dsglassist = QueryServiceHelper.queryDataSet(ALGO_KEY, "gl_assist",
                     "id,assvals", null, null)) {
            //1、总账-辅助核算表，和源数据表匹配
            try (DataSet dsjoin = leftJoinList(dssource, dsglassist, this.flexProperty)) {
                // 2、批量保存流水表记录
                DynamicObject[] writeDataBuffer = new DynamicObject[batchCount];
                // Ids are reserved for a whole batch and indexed by rowCount, so the i-th buffered
                // record gets id i; ids left over after a partial last batch are not used.
                long[] targetIds = DBServiceHelper.genLongIds("t_" + outputDynEntity.getName(), batchCount);
                // Checked once per call rather than per row; createtime is set only when the
                // output entity declares it, and all rows of the call share the same timestamp.
                boolean hasCreateTimeField = EntityMetadataCache.getDataEntityType(outputDynEntity.getName())
                        .getProperty("createtime") != null;
                Date now = new Date();
                int rowCount = 0;
                DynamicObject dynObj;
                while (dsjoin.hasNext()) {
                    Row row = dsjoin.next();
                    row.getLong("entries.id");
                    Long sourceId = row.getLong("id");
                    dynObj = new DynamicObject(outputDynEntity);
                    writeDataBuffer[rowCount] = dynObj;
                    // rowCount is incremented here, after the record is placed in the buffer, so
                    // it already counts this row when the batch-full test runs below.
                    long targetId = targetIds[rowCount++];
                    dynObj.set("id", targetId);

                    if (hasCreateTimeField) {
                        dynObj.set("createtime", now);
                    }
                    // 默认值，直接赋值
                    for (Map.Entry<String, Object> entry : defaultValueMap.entrySet()) {
                        // Defaults are written first, so a dimension, condition or source value
                        // set later on the same field replaces the default.
                        dynObj.set(entry.getKey(), entry.getValue());
                    }
                    // 填充维度值
                    for (int i = 0; i < outputDimDynProps.length; i++) {
                        IDataEntityProperty property = outputDimDynProps[i];
                        // sourceFieldNames runs in step with outputDimDynProps: entry i is the
                        // source column for output property i.
                        String sourceFiledName = this.sourceFieldNames.get(i);
                        // 核算维度字段从辅助核算值的JSON中取值
                        boolean isFlexField = false;
                        for (String flexfield : this.flexProperty) {
                            // Prefix match: the first flex field the source name starts with wins
                            // and the loop stops. The value is taken from that field's JSON map
                            // under the key delFlexFieldPrefix derives from the source name.
                            if (sourceFiledName.startsWith(flexfield)) {
                                String flexfieldVal = row.getString(flexfield + "assvals");
                                // When assvals is null or empty the property is left unset, yet
                                // the field still counts as flex, so no plain-column read happens
                                // as a fallback.
                                if (StringUtils.isNotEmpty(flexfieldVal)) {
                                    Map<String, String> flexfieldValMap = (Map<String, String>) SerializationUtils
                                            .fromJsonString(flexfieldVal, Map.class);
                                    String fieldName = GLVoucherHelper.delFlexFieldPrefix(sourceFiledName, flexfield);
                                    property.setValueFast(dynObj, flexfieldValMap.get(fieldName));
                                }
                                isFlexField = true;
                                break;
                            }
                        }
                        // Non-flex fields copy the joined row's column of the same name as-is.
                        if (!isFlexField) {
                            Object fieldValue = row.get(sourceFiledName);
                            property.setValueFast(dynObj, fieldValue);
                        }
                    }
                    // 除默认值和维度字段，通过条件表达式取值
                    setConditionValue(row, dynObj);

                    // Source-tracking values are set after the condition values, so they win over
                    // anything a condition wrote to the same field.
                    dynObj.set("sourceformid", sourceNumber);
                    dynObj.set("sourcebillid", sourceId);
                    // Each record carries this task's key in del and its own millisecond
                    // createstamp.
                    dynObj.set("del", taskKey);
                    dynObj.set("createstamp", System.currentTimeMillis());
                    // 设置从属关系的基础数据字段
                    setRelationShipValue(dynObj);
                    // Flush when full: with batchCount 500, the 500th row saves records 0..499. A
                    // fresh buffer and a fresh block of 500 ids are then taken, and rowCount
                    // restarts at 0.
                    if (rowCount == writeDataBuffer.length) {
                        saveBufferRecords(writeDataBuffer);
                        writeDataBuffer = new DynamicObject[batchCount];
                        rowCount = 0;
                        // 保存一批后，重新获取目标ID
                        targetIds = DBServiceHelper.genLongIds("t_" + outputDynEntity.getName(), batchCount);
                    }
                    // saveCount counts every row, including rows still buffered; those are saved
                    // by the trailing flush.
                    saveCount++;
                }
                // 保存最后不足batchCount数量的记录
                if (rowCount > 0) {
                    // copyOf drops the empty trailing slots so only filled records are saved; with
                    // batchCount 500 and 1203 rows this last call saves 203 records.
                    saveBufferRecords(Arrays.copyOf(writeDataBuffer, rowCount));
                }
            }
        }
        return saveCount;
    }
}
