/*
 * Fills a cumulative measure on analysis-model summary rows: for each calculated measure, it adds
 * up a reference measure in reference-dimension order and restarts the total whenever the grouping
 * key built from that dimension's attributes changes. completionPeriod maps reference-dimension
 * ids to that key, widened to every id sharing a key seen in the batch. genQFilter turns the
 * batch's dimension values into query filters for existing collected actual rows.
 * completionSummary groups batch rows and fetched rows by all dimensions except the reference one.
 * calculateMeasure sorts each group, writes the running totals and saves both the batch and the
 * fetched rows.
 */
package kd.macc.faf.handle.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.enums.FAFCollectStatusEnum;
import kd.macc.faf.enums.FAFSituationTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.model.impl.FAFAnalysisModelModel;
import kd.macc.faf.model.impl.FAFDimensionModel;
import kd.macc.faf.model.impl.FAFMeasureModel;

/**
 * @Description 计算顺序权重值 计算维度字段值
 */
public class ShareDataCalculateMeasureHandler {

    private static Log logger = LogFactory.getLog(ShareDataCalculateMeasureHandler.class);

    /**
     * 计算总权重值
     * 
     * @param summaryDatas
     * @param analysisModelId
     */
    public Long calculate(Collection<DynamicObject> summaryDatas, Long analysisModelId) {
        // Returns null for a null or empty batch or a null model id; otherwise loads the model
        // configuration and sums, over every calculated measure, the number of rows written, so a
        // row is counted once per measure.
        if (summaryDatas == null || summaryDatas.isEmpty() || analysisModelId == null) {
            return null;
        }
        // 获取分析模型配置
        FAFAnalysisModelModel analysisModelModel = this.getAnalysisModelConfig(analysisModelId);
        List<FAFMeasureModel> calMeasureList = analysisModelModel.getCalMeasure();
        long count = 0;
        for (FAFMeasureModel calMeasure : calMeasureList) {
            count += this.doCalculate(summaryDatas, analysisModelModel, calMeasure);
        }
        return count;
    }

    /**
     * 计算总权重值
     * 
     * @param summaryDatas
     * @param analysisModelModel
     */
    public Long calculate(Collection<DynamicObject> summaryDatas, FAFAnalysisModelModel analysisModelModel) {
        // Same as the id overload, but takes an already loaded model and also returns null when it
        // has no calculated measures.
        if (summaryDatas == null || summaryDatas.isEmpty() || analysisModelModel == null) {
            return null;
        }
        List<FAFMeasureModel> calMeasureList = analysisModelModel.getCalMeasure();
        if (calMeasureList == null || calMeasureList.isEmpty()) {
            return null;
        }
        long count = 0;
        for (FAFMeasureModel calMeasure : calMeasureList) {
            count += this.doCalculate(summaryDatas, analysisModelModel, calMeasure);
        }
        return count;
    }

    /**
     * 计算单个计算计量：补全参考维度值，查询归集数据，按分类累计计算
     * 
     * @param summaryDatas
     * @param analysisModelModel
     * @param calMeasure
     */
    private Long doCalculate(Collection<DynamicObject> summaryDatas, FAFAnalysisModelModel analysisModelModel,
        FAFMeasureModel calMeasure) {
        // 补齐后的参考维度Id映射
        Map<Object, String> refDimValueKeyMap = this.completionPeriod(summaryDatas, calMeasure);
        // No reference-dimension id matched the batch, so there is no key to group totals by and
        // nothing is written for this measure.
        if (refDimValueKeyMap == null || refDimValueKeyMap.isEmpty()) {
            logger.info(" value in refdim is empty");
            return 0L;
        }
        List<FAFDimensionModel> dimList = analysisModelModel.getAllDim();
        // The steps must run in this order: the filters need the widened id set, and the grouping
        // needs the filters to fetch the rows that complete each group.
        QFilter[] filters = this.genQFilter(summaryDatas, dimList, calMeasure, refDimValueKeyMap,
            analysisModelModel.getModelEntity());
        Map<String, List<DynamicObject>> classfyMap = this.completionSummary(summaryDatas, analysisModelModel,
            calMeasure, filters);
        return this.calculateMeasure(classfyMap, calMeasure, summaryDatas, refDimValueKeyMap);
    }

    /**
     * 4.对补齐后的数据和归集的汇总数据，按照除集行维度外的字段值分别分组，再分别筛选数据，按照程序内存计算补集数据的权重值
     * 
     * @param classfyMap
     * @param calMeasure
     * @param summaryDatas
     * @param refDimValueKeyMap 参考维度id 对应的属性值key
     */
    private Long calculateMeasure(Map<String, List<DynamicObject>> classfyMap, FAFMeasureModel calMeasure,
        Collection<DynamicObject> summaryDatas, Map<Object, String> refDimValueKeyMap) {
        if (classfyMap == null || classfyMap.isEmpty()) {
            return 0L;
        }
        final FAFDimensionModel refDim = calMeasure.getDimension();
        String calMeasureField = calMeasure.getNumber();
        String refMeasureField = calMeasure.getMeasure().getNumber();
        String refDimField = refDim.getNumber();
        // Orders rows by reference-dimension id; getFieldValue must yield a Long here, because the
        // value is cast directly.
        Comparator<DynamicObject> sortor = new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                Long id1 = (Long)ShareDataCalculateMeasureHandler.this.getFieldValue(o1, refDimField);
                Long id2 = (Long)ShareDataCalculateMeasureHandler.this.getFieldValue(o2, refDimField);
                return id1.compareTo(id2);
            }
        };
        // Ids of the incoming batch; any row in a group whose id is not here was fetched from the
        // database and is collected separately for saving.
        Set<Long> idSet = new HashSet<>(summaryDatas.size());
        for (DynamicObject dynamicObject : summaryDatas) {
            idSet.add(dynamicObject.getLong("id"));
        }
        // data 是每个分类下的引用维度的数据
        Set<Map.Entry<String, List<DynamicObject>>> classEntrySet = classfyMap.entrySet();
        List<DynamicObject> updateList = new ArrayList<>(classfyMap.size());
        for (Map.Entry<String, List<DynamicObject>> classEntry : classEntrySet) {
            List<DynamicObject> dataList = classEntry.getValue();
            // 按参考维度进行排序
            dataList.sort(sortor);
            BigDecimal total = BigDecimal.ZERO; // 当前累计条目值总和
            String preKey = null;
            for (DynamicObject seqObj : dataList) {
                // 获取参考维度值
                Object refDimId = getFieldValue(seqObj, refDimField);
                String curKey = refDimValueKeyMap.get(refDimId);
                // Worked example: ids 101 (key A, value 5), 102 (key A, value 3) and 103 (key B,
                // value 4) get 5, 8 and 4, because the total restarts when the key changes from A
                // to B.
                if (preKey == null) {
                    preKey = curKey;
                }
                // The reset happens whenever two neighbouring rows differ in key, so ids of one
                // key that are not contiguous in id order restart their total more than once.
                if (!preKey.equals(curKey)) {
                    total = BigDecimal.ZERO;
                    preKey = curKey;
                }
                BigDecimal refMeasure = seqObj.getBigDecimal(refMeasureField);
                // A missing reference measure counts as zero, so the running total still carries
                // through that row.
                total = total.add(refMeasure == null ? BigDecimal.ZERO : refMeasure);
                seqObj.set(calMeasureField, total);
                Long id = seqObj.getLong("id");
                // Batch rows are saved together below; only fetched rows go into updateList, so no
                // row is saved twice.
                if (!idSet.contains(id)) {
                    updateList.add(seqObj);
                }
            }
        }
        FAFTableDataHelper.update(summaryDatas);
        FAFTableDataHelper.update(updateList);
        // Count of rows written: every batch row plus every fetched row in a group that matched
        // the batch.
        return (long)(summaryDatas.size() + updateList.size());
    }

    /**
     * 3.获取原始归集数据，补集数据归集始终有一部分归集数据的。
     * 
     * @param summaryDatas
     * @param analysisModelModel
     * @return
     */
    private Map<String, List<DynamicObject>> completionSummary(Collection<DynamicObject> summaryDatas,
        FAFAnalysisModelModel analysisModelModel, FAFMeasureModel calMeasure, QFilter[] filters) {
        // 所有维度字段用于判断重复
        List<FAFDimensionModel> allDimList = analysisModelModel.getAllDim();
        // 除计算行维度外的其他维度用于分类，对每个分类的数据分别计算权重值
        List<FAFDimensionModel> classfyDimList = analysisModelModel.getAllDim();
        // Dropping the reference dimension means rows that differ only in that dimension fall into
        // the same group and share one running total.
        classfyDimList.remove(calMeasure.getDimension());
        // 构建获取汇总数据的字段（所有维度和普通计量）
        String selectFields = FAFTableDataHelper.selectField(analysisModelModel, true);
        // 用于辅助补集数据排重,根据所有维度值确定唯一数据
        Set<String> keySet = new HashSet<>(summaryDatas.size());
        // 分类映射，用于计算权重值
        Map<String, List<DynamicObject>> classfyMap = new HashMap<>(10);
        for (DynamicObject obj : summaryDatas) {
            // The key over all dimensions identifies a batch row, so the same row read back from
            // the database is not added to its group a second time.
            String rowKey = this.buildRowKey(obj, allDimList);
            keySet.add(rowKey);
            String classfyKey = this.buildRowKey(obj, classfyDimList);
            List<DynamicObject> list = classfyMap.get(classfyKey);
            if (list == null) {
                list = new ArrayList<>(10);
                classfyMap.put(classfyKey, list);
            }
            list.add(obj);
        }
        // 查询出普通计量，其他计量不关注
        List<FAFMeasureModel> sumMeasureList = analysisModelModel.getOrdinaryMeasure();
        // Only dimensions, id and ordinary measures are selected; calculated measures are produced
        // here and are not read.
        DataSet ds = QueryServiceHelper.queryDataSet("completionSummary", analysisModelModel.getModelEntity(),
            selectFields, filters, null);
        try (DataSet dataSet = ds) {
            if (dataSet == null) {
                return classfyMap;
            }
            for (Row row : dataSet) {
                String rowKey = this.buildRowKey(row, allDimList); // 包括参考维度字段
                // Skips database rows already present in the batch, matched on all dimension
                // values.
                if (keySet.contains(rowKey)) {
                    continue;
                }
                String classfyKey = this.buildRowKey(row, classfyDimList);
                // 只有属于某一个分类的数据才关注
                List<DynamicObject> list = classfyMap.get(classfyKey);
                // A fetched row whose other dimensions match no batch group can never take part in
                // a total, so it is dropped.
                if (list == null) {
                    continue;
                }
                DynamicObject summaryData =
                    BusinessDataServiceHelper.newDynamicObject(analysisModelModel.getModelEntity());
                for (FAFDimensionModel dimension : allDimList) {
                    summaryData.set(dimension.getNumber(), row.get(dimension.getNumber()));
                }
                // Keeping the database id lets calculateMeasure tell fetched rows from batch rows
                // and lets the save update the existing record.
                summaryData.set("id", row.get("id")); // 保留原id，代表非补集数据
                for (FAFMeasureModel measure : sumMeasureList) {
                    String measureField = measure.getNumber();
                    summaryData.set(measureField, row.getBigDecimal(measureField));
                }
                list.add(summaryData);
            }
        }
        return classfyMap;
    }

    /**
     * 2.对补齐后的数据和归集的汇总数据，按照除集行维度外的字段值分别分组。按照维度字段值，再过滤出数据来自归集汇总的数据
     * 
     * @param summaryDatas
     * @param dimList
     * @param calMeasure
     * @param refDimValueKeyMap
     * @param entityNumber
     * @return
     */
    private QFilter[] genQFilter(Collection<DynamicObject> summaryDatas, List<FAFDimensionModel> dimList,
        FAFMeasureModel calMeasure, Map<Object, String> refDimValueKeyMap, String entityNumber) {
        // Collects, per non-reference dimension, the distinct values found in the batch; these
        // become "in" filters on the model entity.
        Map<String, Set<Object>> filterValueMap = new HashMap<>(dimList.size());
        FAFDimensionModel refDim = calMeasure.getDimension();
        String refField = refDim.getNumber();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        for (DynamicObject summaryData : summaryDatas) {
            for (FAFDimensionModel dim : dimList) {
                String field = dim.getNumber();
                if (refField.equals(field)) {
                    continue;
                }
                Object value = summaryData.get(field);
                // A null value on a String property becomes "" and on a primitive long becomes 0L,
                // matching how buildRowKey skips both, so such rows can still be matched in the
                // database.
                if (value == null) {
                    IDataEntityProperty property = mainEntityType.findProperty(field);
                    Class propertyType = property.getPropertyType();
                    if (String.class.isAssignableFrom(propertyType)) {
                        value = "";
                    } else if (long.class.isAssignableFrom(propertyType)) {
                        value = 0L;
                    } else {
                        value = null;
                    }
                }
                // Base-data references are reduced to their primary key so the filter compares
                // ids.
                value = (value instanceof DynamicObject) ? ((DynamicObject)value).getPkValue() : value;
                Set<Object> objsSet = filterValueMap.computeIfAbsent(field, key -> {
                    return new HashSet<Object>(10);
                });
                objsSet.add(value);
            }
        }
        // Sized for one filter per non-reference dimension plus the reference-id, collect-status
        // and situation-type filters.
        QFilter[] filters = new QFilter[dimList.size() + 2];
        int count = 0;
        for (Map.Entry<String, Set<Object>> entry : filterValueMap.entrySet()) {
            Set<Object> valueSet = entry.getValue();
            // SQL "in" cannot match null, so a null in the set becomes an "is null" clause, ORed
            // with "in" for the remaining values when there are any.
            if (valueSet.contains(null)) {
                QFilter nullFilter = new QFilter(entry.getKey(), "is null", null);
                valueSet.remove(null);
                if (!valueSet.isEmpty()) {
                    filters[count++] = nullFilter.or(new QFilter(entry.getKey(), "in", valueSet));
                } else {
                    filters[count++] = nullFilter;
                }
            } else {
                filters[count++] = new QFilter(entry.getKey(), "in", entry.getValue());
            }
        }
        // Limits the query to reference ids in the widened set, so rows sharing a key with the
        // batch are fetched even if their ids are not in the batch.
        filters[count++] = new QFilter(refField, "in", refDimValueKeyMap.keySet());
        filters[count++] = new QFilter("collectstatus", "=", FAFCollectStatusEnum.COLLECT.getCode());// 归集数据
        filters[count++] = new QFilter("situationtype", "=", FAFSituationTypeEnum.ACTUAL.getCode());// 实际数据
        return filters;
    }

    /**
     * 1.补全期间维度值。
     * 
     * @param summaryDatas
     * @param calMeasure
     * @return key 参考维度id，value 由维度属性值拼接的key
     */
    private Map<Object, String> completionPeriod(Collection<DynamicObject> summaryDatas, FAFMeasureModel calMeasure) {
        FAFDimensionModel refDim = calMeasure.getDimension();
        String refField = refDim.getNumber();
        String entityName = refDim.getSource().getNumber();
        // Selects id plus the configured attributes from the reference dimension's source entity,
        // with no filter, so every record of that entity is read.
        StringBuilder selectField = new StringBuilder("id");
        String[] attrs = calMeasure.getDimensionattrs();
        for (String attr : attrs) {
            selectField.append(',').append(attr);
        }

        Map<Object, String> idKeyMap = new HashMap<>(10);
        Map<String, List<Object>> keyIdMap = new HashMap<>(10);
        // idKeyMap maps each record id to its attribute key; keyIdMap lists the ids for each key.
        // The key is the attribute values concatenated without a separator.
        DataSet ds =
            QueryServiceHelper.queryDataSet("completionPeriod", entityName, selectField.toString(), null, null);
        try (DataSet dataSet = ds) {
            for (Row row : dataSet) {
                StringBuilder keyBuild = new StringBuilder();
                for (String attr : attrs) {
                    keyBuild.append(row.get(attr));
                }
                String attrValue = keyBuild.toString();
                Object id = row.get("id");
                idKeyMap.put(id, attrValue);
                List<Object> idList = keyIdMap.get(attrValue);
                if (idList == null) {
                    idList = new ArrayList<>(10);
                    keyIdMap.put(attrValue, idList);
                }

                idList.add(id);
            }
        }
        Set<String> keySet = new HashSet<>(10);
        for (DynamicObject summaryData : summaryDatas) {
            try {
                Object refId = getFieldValue(summaryData, refField);
                // A batch reference id that is not among the fetched ids adds a null key, which
                // finds no list in keyIdMap below and is skipped.
                keySet.add(idKeyMap.get(refId));
            } catch (Exception e) {
                logger.error(
                    "汇总数据id:" + summaryData.get("id") + "， 聚合维度:" + refField + "，聚合维度值:" + summaryData.get(refField));
                // Logs the failing row's id and reference value, then rethrows as a business
                // exception that carries the original message and cause.
                throw new KDBizException(new ErrorCode("", ""), new Object[] {e.getMessage(), e});
            }
        }
        Map<Object, String> valueKeyMap = new HashMap<>(10);
        // Widens the batch's keys back to all ids: if batch id 7 has key "x1" and ids 8 and 9
        // share it, the result holds 7, 8 and 9, each mapped to "x1".
        for (String key : keySet) {
            List<Object> idList = keyIdMap.get(key);
            if (idList == null || idList.isEmpty()) {
                continue;
            }
            for (Object id : idList) {
                valueKeyMap.put(id, idKeyMap.get(id));
            }
        }
        return valueKeyMap;
    }

    /**
     * Builds a grouping key by concatenating dimension values and skipping null, "0" and empty
     * ones; for values 10, 0 and "X" the key is "10X".
     */
    private String buildRowKey(DynamicObject data, List<FAFDimensionModel> keyFields) {
        StringBuilder sb = new StringBuilder();
        for (FAFDimensionModel dim : keyFields) {
            String field = dim.getNumber();
            Object value = getFieldValue(data, field);
            if (value == null) {
                continue;
            }
            String valueStr = String.valueOf(value);
            if ("0".equals(valueStr) || StringUtils.isEmpty(valueStr)) {
                continue;
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Reads a field as a comparable value: a base-data object becomes its primary key.
     */
    private Object getFieldValue(DynamicObject data, String field) {
        Object value = data.get(field);
        value = (value instanceof DynamicObject) ? ((DynamicObject)value).getPkValue() : value;
        // 如果是Integer，需要查看是不是基础资料的id
        if (value instanceof Integer) {
            IDataEntityProperty property =
                (IDataEntityProperty)data.getDataEntityType().getProperties().get(field);
            if (property instanceof BasedataProp) {
                value = Long.valueOf(String.valueOf(value));
            }
        }
        return value;
    }

    /**
     * Row counterpart of the DynamicObject key builder with the same skipping rules, so batch rows
     * and fetched rows give matching keys; values are used as returned by the row, without
     * base-data conversion.
     */
    private String buildRowKey(Row row, List<FAFDimensionModel> keyFields) {
        StringBuilder sb = new StringBuilder();
        for (FAFDimensionModel dim : keyFields) {
            Object value = row.get(dim.getNumber());
            if (value == null) {
                continue;
            }
            String valueStr = String.valueOf(value);
            // 值为0或空的，不参与生成key
            if ("0".equals(valueStr) || StringUtils.isEmpty(valueStr)) {
                continue;
            }
            sb.append(valueStr);
        }
        return sb.toString();
    }

    /**
     * Loads the analysis model record by id and converts it into the model object whose dimensions
     * and measures drive the calculation.
     */
    private FAFAnalysisModelModel getAnalysisModelConfig(Long analysisModelId) {
        DynamicObject analysisModel = FAFAnalysisModelHelper.loadAnalysisModel(analysisModelId);
        FAFAnalysisModelModel analysisModelModel = new FAFAnalysisModelModel();
        analysisModelModel.loadFromDynamicObject(analysisModel, true);
        return analysisModelModel;
    }

}
