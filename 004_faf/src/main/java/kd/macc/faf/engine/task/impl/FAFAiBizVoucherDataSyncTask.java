/*
 * Copies source rows into a target entity in batches, filling accounting-dimension values from
 * gl_assist data and, when configured, dimension values held on sub-entries. initializeTaskJob
 * must run first: it moves sub-entry dimension mappings and flex field mappings out of
 * fieldMappings and leaves the rest to the parent's setup. processQueryReader then joins each
 * source data set with gl_assist, builds one target object per distinct entry row, and saves them
 * batchCount at a time. When sub-entry fields are set, disposeSubEntryData fills each batch before
 * it is saved.
 */
package kd.macc.faf.engine.task.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.helper.EntityMetaHelper;
import kd.macc.faf.rdb.RdbSQLSplitTaskIterator;
import kd.macc.faf.stream.pipe.IExceptionListener;
import kd.macc.faf.util.CalculateCondition;

public class FAFAiBizVoucherDataSyncTask extends FAFSimpleDataSyncTask {

    private static final String ALGO_KEY = "PAAiBizVoucherDataSyncTask.processQueryReader";

    /**
     * 流水分录维度字段 map集合
     */
    protected Map<String, String> subEntryValueMap;
    /**
     * 核算维度字段 map集合
     */
    protected Map<String, String> flexFieldMap;

    /**
     * Built from every field of the output entity; disposeSubEntryData reads it only to learn a
     * target field's data type.
     */
    protected RowMeta rowMeta;

    public FAFAiBizVoucherDataSyncTask(Serializable taskKey,
                                       Serializable version,
                                       IExceptionListener exceptionListener,
                                       MainEntityType outputDynEntity,
                                       RdbSQLSplitTaskIterator splitTaskIterator,
                                       Map<String, String> fieldMappings,
                                       Map<String, Object> defaultValueMap,
                                       int totalStatisticsPoints, Long analysisModelId, Map<String, CalculateCondition> conditionMap) {
        super(taskKey, version, exceptionListener, outputDynEntity, splitTaskIterator, fieldMappings, defaultValueMap, totalStatisticsPoints, analysisModelId, conditionMap);

    }

    @Override
    public void initializeTaskJob() {

        // Keeps only those ai_bizvoucher flex properties whose names appear verbatim among the
        // comma-separated select fields.
        Set<String> flexFieldSet =
                new HashSet<>(Arrays.asList(splitTaskIterator.getSelectFields().split(",")));

        flexProperty = EntityMetaHelper.matchFlexProperty("ai_bizvoucher").stream()
                .filter(new Predicate<String>() {
                    @Override
                    public boolean test(String s) {
                        return flexFieldSet.contains(s);
                    }
                }).collect(Collectors.toList());


        subEntryValueMap = new HashMap<>(10);
        flexFieldMap = new HashMap<>(10);
        // Entries are removed through the iterator, which changes fieldMappings itself. The parent
        // initialization at the end therefore sees only mappings that are neither sub-entry
        // dimensions nor flex fields.
        Iterator<Map.Entry<String, String>> iterator = fieldMappings.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            String sourceValue = next.getValue();
            // A source value such as dim_qty is keyed by qty, the flex field name later read from
            // sub-entry rows, and points to its target field.
            if (sourceValue.startsWith("dim_")) {
                subEntryValueMap.put(sourceValue.substring("dim_".length()),
                        next.getKey());
                iterator.remove();
                continue;
            }

            // Only the text before the first underscore is compared: a source value f1_x, with f1
            // in flexProperty, goes to flexFieldMap.
            if (flexProperty.contains(sourceValue.split("_")[0])) {
                flexFieldMap.put(sourceValue, next.getKey());
                iterator.remove();
            }
        }
        super.initializeTaskJob();

        rowMeta = ORM.create().createRowMeta(outputDynEntity.getName(),
                String.join(",", outputDynEntity.getAllFields().keySet()));

    }


    /**
     * Returns how many distinct entry rows became target objects, or 0 when the data set has no
     * rows. Objects fill a buffer of batchCount slots with pre-generated ids. A full buffer is
     * saved before the next row is added, and the partly filled last buffer is saved after the
     * loop.
     */
    @Override
    public long processQueryReader(QFilter[] qFilter,
                                   DataSet dataSet
    ) {
        int saveCount = 0;
        String sourceNumber = splitTaskIterator.getEntityNumber();
        boolean ifVoucherSubEntry = StringUtils.isNotEmpty(
                splitTaskIterator.getSubEntryFields());

        //有流水再继续。
        if (dataSet.hasNext()) {

            // These try-with-resources blocks close the joined, gl_assist and source data sets
            // once the last batch is saved.
            try (DataSet dssource = dataSet) {
                //核算辅助属性
                try (DataSet dsglassist = QueryServiceHelper.queryDataSet(ALGO_KEY,
                        "gl_assist", "id,assvals", null, null)) {
                    // 左连接
                    try (DataSet resultDataSet = leftJoinList(dssource, dsglassist, flexProperty)) {
                        // 流水分录ID与缓冲区行号的对应关系

                        Map<Long, Integer> writeDataIndex = new HashMap<>(batchCount);
                        // 保存的动态实体数据对象
                        DynamicObject[] writeDataBuffer = new DynamicObject[batchCount];
                        // One id per buffer slot is fetched ahead of time; the object in slot n
                        // takes targetIds[n], and each new buffer gets a fresh set.
                        long[] targetIds = DBServiceHelper.genLongIds(
                                "t_" + outputDynEntity.getName(), batchCount);
                        // 目标实体是否有创建时间字段
                        boolean hasCreateTimeField =
                                EntityMetadataCache.getDataEntityType(outputDynEntity.getName())
                                        .getProperty("createtime") != null;
                        Date now = new Date();
                        int row = 0;
                        //流水分录行ID
                        Long entryEntityId = null;
                        //源数据ID 事物凭证ID
                        Long entityIdCache = null;
                        DynamicObject dynObj = null;
                        while (resultDataSet.hasNext()) {
                            Row next = resultDataSet.next();
                            Long entryId = next.getLong("entryentity.id");
                            Long sourceId = next.getLong("id");
                            // Only a row repeating the immediately previous entry and source ids
                            // is skipped, so repeats are dropped only when they arrive next to
                            // each other.
                            if (entryId.equals(entryEntityId)
                                    && sourceId.equals(entityIdCache)) {
                                //已经处理过 否则重复写入
                                continue;
                            }
                            entryEntityId = entryId;
                            entityIdCache = sourceId;
                            // The buffer is flushed when a new distinct row arrives and all slots
                            // are full. With batchCount 1000, the 1001st row saves slots 0 to 999,
                            // fresh ids are fetched, and the row lands in slot 0.
                            if (dynObj != null && row == writeDataBuffer.length) {
                                if (ifVoucherSubEntry) {
                                    disposeSubEntryData(sourceNumber,
                                            writeDataIndex,
                                            writeDataBuffer);
                                }
                                saveBufferRecords(writeDataBuffer);
                                writeDataBuffer =
                                        new DynamicObject[batchCount];
                                writeDataIndex = new HashMap<>(
                                        batchCount);
                                targetIds = DBServiceHelper.genLongIds(
                                        "t_" + outputDynEntity.getName(),
                                        batchCount);
                                row = 0;
                            }

                            saveCount++;
                            dynObj = new DynamicObject(outputDynEntity);
                            // Lets disposeSubEntryData find this object from an entry id in its
                            // query results.
                            writeDataIndex.put(entryEntityId, row);
                            long targetId = targetIds[row];
                            writeDataBuffer[row++] = dynObj;
                            // 设置状态等默认字段
                            for (Map.Entry<String, Object> entry : defaultValueMap.entrySet()) {
                                dynObj.set(entry.getKey(), entry.getValue());
                            }
                            // 条件字段赋值
                            setConditionValue(next, dynObj);
                            // 设置ID
                            dynObj.set("id", targetId);
                            // 设置标识作为删除凭证
                            dynObj.set("del", taskKey);
                            // 创建时间
                            if (hasCreateTimeField) {
                                dynObj.set("createtime", now);
                            }
                            // 设置除核算维度外的其他字段
                            for (int i = 0; i < outputDimDynProps.length; i++) {
                                outputDimDynProps[i].setValueFast(dynObj,
                                        next.get(sourceFieldNames.get(i)));
                            }

                            // The list stays index-aligned with flexProperty: a blank assvals adds
                            // an empty map, so its lookups find nothing rather than another
                            // property's values.
                            List<Map<String, String>> flexFieldList =
                                    new ArrayList<>(flexProperty.size());
                            // 核算维度字段设置
                            for (String flex : flexProperty) {

                                String flexFieldValue =
                                        next.getString(flex + "assvals");

                                if (StringUtils.isNotEmpty(
                                        flexFieldValue)) {
                                    // This local shadows the field of the same name; the loop
                                    // below reaches the field through this.
                                    Map<String, String> flexFieldMap =
                                            (Map<String, String>) SerializationUtils.fromJsonString(
                                                    flexFieldValue,
                                                    Map.class);
                                    flexFieldList.add(
                                            flexFieldMap);
                                } else {
                                    flexFieldList.add(
                                            new HashMap(1));
                                }
                            }
                            // The list is empty only when flexProperty is empty, since one map is
                            // added per property.
                            if(!flexFieldList.isEmpty()){
                                for (Map.Entry<String, String> entry : this.flexFieldMap.entrySet()) {
                                    for (int i = 0; i < flexProperty.size(); i++) {
                                        String flex = flexProperty.get(i);
                                        // For a mapping key f1_x and property f1, the value stored
                                        // under x in f1's parsed assvals map is set on the mapped
                                        // target field.
                                        if (entry.getKey().startsWith(
                                                flex)) {

                                            dynObj.set(entry.getValue(),
                                                    flexFieldList
                                                            .get(i)
                                                            .get(
                                                                    entry
                                                                            .getKey()
                                                                            .substring(
                                                                                    flex.length()
                                                                                            + 1)));
                                        }
                                    }
                                }
                            }
                            // With sub-entries, relationship fields are set in
                            // disposeSubEntryData, after the sub-entry values are filled.
                            if (!ifVoucherSubEntry) {
                                //设置关联关系字段
                                setRelationShipValue(dynObj);
                            }
                            dynObj.set("sourceformid", sourceNumber);
                            dynObj.set("sourcebillid", sourceId);
                            dynObj.set("createstamp", System.currentTimeMillis());
                        }

                        // 最后一批数据保存
                        if (row > 0) {
                            if (ifVoucherSubEntry) {
                                disposeSubEntryData(sourceNumber,
                                        writeDataIndex, writeDataBuffer);

                            }
                            // Only the first row slots are filled, so the copy keeps empty slots
                            // out of the save. Sub-entry filling gets the full buffer but reaches
                            // slots only through writeDataIndex.
                            saveBufferRecords(Arrays.copyOf(writeDataBuffer, row));
                        }
                    }
                }
            }
        }
        return saveCount;
    }


    /**
     * Queries the configured sub-entry fields for exactly the entry ids in this batch and writes
     * each mapped dimension value onto the buffered object for that entry. It then sets
     * relationship fields on every object in writeDataIndex.
     */
    private void disposeSubEntryData(String sourceNumber,
                                     Map<Long, Integer> writeDataIndex,
                                     DynamicObject[] writeDataBuffer) {
        //查询当前批次流水分录下的子分录信息
        Long entryId = null;
        DynamicObject dynObj = null;
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "task.impl.PAAiBizVoucherDataSyncTask",
                sourceNumber,
                splitTaskIterator.getSubEntryFields(),
                new QFilter[]{
                        // 当前处理的流水数据
                        new QFilter("entryentity.id", "in",
                                writeDataIndex.keySet())
                }, null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long tempEntryId =
                        next.getLong("entryentity.id");
                // The buffered object is looked up again only when the entry id changes, so
                // consecutive rows of one entry reuse it.
                if (!tempEntryId.equals(entryId)) {
                    //不相等才重新获取
                    entryId = tempEntryId;
                    int index = writeDataIndex.get(
                            entryId);
                    //取到要处理的行数据，剩下未赋值的分录信息
                    dynObj = writeDataBuffer[index];
                }
                String flexField =
                        next.getString("entryentity.subentryentity.flexfield");
                // 流水上维度
                String key = subEntryValueMap.get(flexField);
                if (key != null && dynObj != null) {
                    // 赋值
                    Field field =
                            rowMeta.getField(key);
                    // For a BigDecimal target the text is parsed; a value that does not parse
                    // leaves the field unset with no error.
                    if (DataType.BigDecimalType.equals(field
                            .getDataType())) {
                        // 转为BigDecimal 防止精度丢失
                        try {
                            BigDecimal value = new BigDecimal(
                                    next.getString("entryentity.subentryentity.value"));
                            dynObj.set(key, value);
                        } catch (Exception ee) {
                            // ignore
                        }

                    } else {
                        dynObj.set(key, next.getString("entryentity.subentryentity.value"));
                    }
                }
            }
        }
        // 设置关联关系字段
        for (Integer index : writeDataIndex.values()) {
            setRelationShipValue(writeDataBuffer[index]);
        }

    }

}
