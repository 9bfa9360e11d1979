/*
 * Static helpers that read and write analysis-model data tables through the platform query, ORM
 * and business-data services. Most queries here append one status filter from fixFilter: rows with
 * the COLLECT collect status when isCalculate is true, otherwise rows with the DETAIL collect
 * status and UNUSED operation status. Writes go through save in batches of 1000, and delete first
 * queries the matching primary keys and then deletes by them. The source-mapping methods resolve a
 * model's detail entity from its tablenumber before reading sourceformid and sourcebillid.
 * checkAndRebuildEntity creates a missing dynamic entity under a class-wide lock, checking again
 * for it once the lock is held.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.RecordSaveFormServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.faf.dto.SourceToModelTableMappingDTO;
import kd.macc.faf.enums.FAFCollectStatusEnum;
import kd.macc.faf.enums.FAFWorkTaskTypeEnum;
import kd.macc.faf.enums.OperationStatusEnum;
import kd.macc.faf.model.impl.FAFAnalysisModelModel;
import kd.macc.faf.model.impl.FAFDimensionModel;
import kd.macc.faf.model.impl.FAFMeasureModel;
import kd.macc.faf.rdb.RdbSQLInfo;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.FAFTableUtil;

public class FAFTableDataHelper {

    private static final Log logger = LogFactory.getLog(FAFTableDataHelper.class);

    /**
     * 按维度字段查询去重后的维度组合
     */
    public static DataSet fixDimStatistic(String entity, String[] groupByDim, boolean isCalculate, QFilter[] filters) {
        // 新增过滤条件
        QFilter[] qfilters;
        // Null or empty filters give a one-element array holding only the status filter; otherwise
        // the caller's filters are copied and the status filter goes last, so two filters become
        // an array of three.
        if (filters != null && filters.length > 0) {
            qfilters = new QFilter[filters.length + 1];
            System.arraycopy(filters, 0, qfilters, 0, filters.length);
            qfilters[filters.length] = fixFilter(isCalculate);
        } else {
            qfilters = new QFilter[]{fixFilter(isCalculate)};
        }
        // The query has no group-by, so the grouping fields are simply selected and distinct() on
        // the result collapses repeated combinations into one row each.
        DataSet dataSet = QueryServiceHelper.queryDataSet("fixDimStatistic", entity, arrayToStr(groupByDim), qfilters, null);
        if (dataSet == null) {
            return null;
        } else {
            return dataSet.distinct();
        }
    }

    /**
     * Joins the names with commas, so {"a","b"} becomes "a,b"; the array needs at least one
     * element because array[0] is read before any length check.
     */
    public static String arrayToStr(String[] array) {
        StringBuilder sb = new StringBuilder(array[0]);
        if (array.length > 1) {
            for (int i = 1; i < array.length; i++) {
                sb.append(',').append(array[i]);
            }
        }
        return sb.toString();
    }

    /**
     * 根据RdbSQLInfo信息分页查询数据
     *
     * @param rdbSQLInfo 查询信息
     * @return 数据集
     */
    public static DataSet queryByRdbSQLInfo(RdbSQLInfo rdbSQLInfo, String orderBys, int from, int length) {
        // Always adds the COLLECT filter, and from and length are passed to the ORM as the paging
        // window.
        QFilter[] newFilters = queryByRdbSQLInfoFilter(rdbSQLInfo, true);
        ORM orm = ORM.create();
        return orm.queryDataSet("queryByRdbSQLInfo", rdbSQLInfo.getEntityNumber(), rdbSQLInfo.getSelectFields(), newFilters, orderBys, from, length);
    }

    public static DataSet querySummaryByRdbSQLInfo(RdbSQLInfo rdbSQLInfo) {
        // 根据计算状态组装过滤条件
        QFilter[] newFilters = queryByRdbSQLInfoFilter(rdbSQLInfo, true);
        // The route key from rdbSQLInfo is used as the query's algo key, and the COLLECT filter is
        // added.
        return QueryServiceHelper.queryDataSet(rdbSQLInfo.getRouteKey(), rdbSQLInfo.getEntityNumber(), rdbSQLInfo.getSelectFields(), newFilters, null);
    }

    /**
     * 使用RdbSQLInfo根据limit获取数据
     *
     * @param rdbSQLInfo RdbSQLInfo
     * @param top        获取的数量
     */
    public static DataSet queryByRdbSQLInfoLimit(RdbSQLInfo rdbSQLInfo, int top) {
        // 根据计算状态组装过滤条件
        QFilter[] newFilters = queryByRdbSQLInfoFilter(rdbSQLInfo, false);
        // Uses the detail-row filter (isCalculate false) and returns at most top rows.
        return QueryServiceHelper.queryDataSet(rdbSQLInfo.getRouteKey(), rdbSQLInfo.getEntityNumber(), rdbSQLInfo.getSelectFields(), newFilters, null, top);
    }

    /**
     * 组装过滤条件
     */
    public static QFilter[] queryByRdbSQLInfoFilter(RdbSQLInfo rdbSQLInfo, boolean isCalculate) {
        // A null filter array gives only the status filter; a non-null array, even an empty one,
        // is copied with the status filter appended at the end.
        QFilter[] filters = rdbSQLInfo.getFilters();
        QFilter[] newFilters = null;
        if (filters == null) {
            newFilters = new QFilter[]{fixFilter(isCalculate)};
        } else {
            newFilters = new QFilter[filters.length + 1];
            System.arraycopy(filters, 0, newFilters, 0, filters.length);
            newFilters[filters.length] = fixFilter(isCalculate);
        }
        return newFilters;
    }


    /**
     * Returns a single condition on collectstatus for calculated data, or an AND of
     * operationstatus UNUSED and collectstatus DETAIL for detail data.
     */
    public static QFilter fixFilter(boolean isCalculate) {
        if (isCalculate) {
            return new QFilter("collectstatus", "=", FAFCollectStatusEnum.COLLECT.getCode());
        } else {
            QFilter filter = new QFilter("operationstatus", "=", OperationStatusEnum.UNUSED.getCode());
            filter.and("collectstatus", "=", FAFCollectStatusEnum.DETAIL.getCode());
            return filter;
        }
    }

    /**
     * Groups the given ids by their attribute values: each row's key is the values of attrs joined
     * with no separator, so attrs {"a","b"} with a=1 and b=2 give key "12". The map value holds
     * every id whose row gives that key.
     */
    public static Map<Object, List<Object>> queryDimensionData(FAFDimensionModel dimensionModel, String[] attrs, Collection<Object> idList) {
        String entityName = dimensionModel.getSource().getNumber();
        StringBuilder selectField = new StringBuilder("id");
        for (String attr : attrs) {
            selectField.append(',').append(attr);
        }
        Map<Object, List<Object>> classifyMap = new HashMap<>();
        // The DataSet is closed by try-with-resources even if reading a row fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("queryDimensionData", entityName, selectField.toString(), new QFilter[]{new QFilter("id", "in", idList)}, null)) {
            for (Row row : dataSet) {
                StringBuilder keyBuild = new StringBuilder();
                for (String attr : attrs) {
                    keyBuild.append(row.get(attr));
                }
                Object attrValue = keyBuild.toString();
                List<Object> classifyIdList = classifyMap.computeIfAbsent(attrValue, k -> new ArrayList<>(10));
                classifyIdList.add(row.get("id"));
            }
        }
        return classifyMap;
    }

    /**
     * Field names follow the iteration order of dimList, one per dimension.
     */
    public static String[] dimToField(List<FAFDimensionModel> dimList) {
        String[] fields = new String[dimList.size()];
        int i = 0;
        for (FAFDimensionModel dimension : dimList) {
            fields[i] = dimension.getNumber();
            i++;
        }
        return fields;
    }

    /**
     * 返回字段集合
     */
    public static String selectField(FAFAnalysisModelModel analysisModelMode, boolean needCal) {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        for (FAFDimensionModel dimensionModel : analysisModelMode.getAllDim()) {
            sb.append(",").append(dimensionModel.getNumber());
        }
        for (FAFMeasureModel measureModel : analysisModelMode.getOrdinaryMeasure()) {
            sb.append(",").append(measureModel.getNumber());
        }
        if (needCal && analysisModelMode.getCalMeasure() != null) {
            for (FAFMeasureModel measureModel : analysisModelMode.getCalMeasure()) {
                sb.append(",").append(measureModel.getNumber());
            }
        }
        return sb.toString();
    }


    /**
     * 加载单据数据
     *
     * @param entityNumber   实体编码
     * @param measureField   字段集合
     */
    public static DynamicObjectCollection load(String entityNumber, String measureField, QFilter filter) {
        // The id column is always put in front of the caller's field list.
        return QueryServiceHelper.query(entityNumber, "id," + measureField, new QFilter[]{filter});
    }

    /**
     * 加载单据数据
     *
     * @param entityNumber   实体编码
     * @param measureField   字段集合
     */
    public static DynamicObjectCollection load(String entityNumber, String measureField, QFilter[] filters) {
        return QueryServiceHelper.query(entityNumber, "id," + measureField, filters);
    }

    /**
     * 批量保存数据
     *
     * @param dataList 数据集合
     */
    public static void save(Collection<DynamicObject> dataList, boolean isInsert) {
        // A null or empty collection writes nothing. The entity type is taken from the first
        // element and used for every batch, so all objects are expected to share it. Example: 2500
        // objects give two full writes of 1000 and a final write of 500.
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        int row = 0;
        DynamicObject[] dynamicObjects = new DynamicObject[1000];
        IDataEntityType dt = dataList.iterator().next().getDataEntityType();
        for (DynamicObject data : dataList) {
            dynamicObjects[row++] = data;
            // 批次已满则保存
            if (row == dynamicObjects.length) {
                if (isInsert) {
                    BusinessDataWriter.save(dt, dynamicObjects);
                } else {
                    BusinessDataWriter.update(dt, dynamicObjects);
                }
                // 重置批次缓冲
                dynamicObjects = new DynamicObject[1000];
                row = 0;
            }
        }
        if (row > 0) {
            if (isInsert) {
                // copyOf trims the buffer to row elements, so the trailing null slots are not
                // passed to the writer.
                BusinessDataWriter.save(dt, Arrays.copyOf(dynamicObjects, row));
            } else {
                BusinessDataWriter.update(dt, Arrays.copyOf(dynamicObjects, row));
            }
        }
    }

    public static void insert(Collection<DynamicObject> dataList) {
        save(dataList, true);
    }

    /**
     * 批量更新数据
     *
     * @param dataList：需要更新的数据集合
     */
    public static void update(Collection<DynamicObject> dataList) {
        save(dataList, false);
    }

    /**
     * 根据分析模型id、数据表id 寻找唯一的分析模型  源单记录 的对应
     *
     * @param anaModelId   分析模型id
     * @param modelTableId 分析模型-数据表明细数据id
     * @return 源单映射记录
     */
    public static SourceToModelTableMappingDTO queryOneSourceToModelTableMapping(Long anaModelId, Long modelTableId) {
        // Throws if the model has no tablenumber. When the detail entity has an importbatch
        // property, it also throws if the row cannot be loaded or if the row carries an import
        // batch. Otherwise it delegates with throwException set to true.
        DynamicObject modelDynamicObject = BusinessDataServiceHelper.loadSingleFromCache(anaModelId, "pa_analysismodel");
        String tableNumber = modelDynamicObject.getString("tablenumber");
        if (StringUtils.isEmpty(tableNumber)) {
            throw new KDBizException(ResManager.loadKDString("数据表已被删除", "FAFTableDataHelper_0", "macc-faf-common"));
        }
        String entityNumber = AnalysisModelUtil.buildDetailEntityNumber(tableNumber);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        if (dataEntityType.getProperty("importbatch") != null) {
            DynamicObject modelTable = BusinessDataServiceHelper.loadSingleFromCache(modelTableId, entityNumber);
            if (modelTable == null) {
                throw new KDBizException(ResManager.loadKDString("数据已被删除", "FAFTableDataHelper_5", "macc-faf-common"));
            }
            String importBatch = modelTable.getString("importbatch");
            if (StringUtils.isNotEmpty(importBatch)) {
                throw new KDBizException(ResManager.loadKDString("该数据为引入数据，请前往模型的引入明细数据列表查看", "FAFTableDataHelper_1", "macc-faf-common"));
            }
        }
        return queryOneSourceToModelTableMapping(anaModelId, true, modelTableId);
    }

    public static SourceToModelTableMappingDTO queryOneSourceToModelTableMapping(Long anaModelId, boolean throwException, Long modelTableId) {
        List<SourceToModelTableMappingDTO> sourceToModelTableMappingDTOS = transformQuerySourceModelTable(anaModelId, throwException, modelTableId);
        // Returns the first mapping in the list, or null when the list is empty.
        return sourceToModelTableMappingDTOS.stream().findFirst().orElse(null);
    }

    /**
     * 批量查询明细数据关联的源单记录
     */
    public static List<SourceToModelTableMappingDTO> transformQuerySourceModelTable(Long anaModelId, boolean throwException, Long... modelTableIds) {
        // Invalid ids and an empty id list throw at once. If the model cannot be loaded, or the
        // cache lookup returns null, an empty list is returned even when throwException is true.
        // Only a non-null but empty lookup result throws.
        if (anaModelId == null || anaModelId <= 0) { // 如果没有分析模型上下文直接抛错
            throw new KDBizException(ResManager.loadKDString("指定的分析模型Id不合法", "FAFTableDataHelper_2", "macc-faf-common"));
        }
        if (modelTableIds == null || modelTableIds.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请指定分析模型的明细记录", "FAFTableDataHelper_6", "macc-faf-common"));
        }
        List<SourceToModelTableMappingDTO> result = new ArrayList<>(1);
        DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(anaModelId, "pa_analysismodel", "tablenumber");
        if (analysisModelObj != null) { //无分析模型上下文不处理
            String entityName = AnalysisModelUtil.buildDetailEntityNumber(analysisModelObj.getString("tablenumber"));
            QFilter filter = new QFilter("id", "in", modelTableIds);
            // Loads only the id and source fields of the requested detail rows; each map value
            // becomes one mapping entry.
            Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entityName, "id,sourceformid,sourcebillid", filter.toArray());
            if (dynamicObjectMap != null) {
                result = new ArrayList<>(dynamicObjectMap.size());
                for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : dynamicObjectMap.entrySet()) {
                    DynamicObject obj = objectDynamicObjectEntry.getValue();
                    result.add(SourceToModelTableMappingDTO.buildOf(anaModelId, obj.getLong("id"), obj.getString("sourceformid"), obj.getLong("sourcebillid")));
                }
                if (CollectionUtils.isEmpty(result) && throwException) {
                    throw new KDBizException(ResManager.loadKDString("未找到指定数据的源单记录", "FAFTableDataHelper_3", "macc-faf-common"));
                }
            }
        }
        return result;
    }

    /**
     * 删除业务数据
     *
     * @param entityName：实体标识
     * @param qFilters：查询条件
     * @return 已删除数据的主键
     */
    public static List<Object> delete(String entityName, QFilter[] qFilters) {
        // Finds the primary keys matching qFilters, deletes those records and returns the keys,
        // which is an empty list when nothing matches. Any failure during the query or the delete
        // is rethrown as a KDBizException carrying the original message.
        IDataEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        String pkProperty = dt.getPrimaryKey().getName();

        List<Object> pks = new ArrayList<>(50);
        try {
            // The algo key includes the entity name, and only the primary-key column is selected.
            try (DataSet ds = QueryServiceHelper.queryDataSet("fi.pa.PATableDataHelper" + entityName, entityName, pkProperty, qFilters, null)) {
                for (Iterator<?> iter = ds.iterator(); iter.hasNext(); ) {
                    Row row = (Row) iter.next();
                    // Column 0 is the single selected column, the primary key.
                    pks.add(row.get(0));
                }

                DeleteServiceHelper.delete(dt, pks.toArray());
            }

        } catch (Exception ex) {
            throw new KDBizException("delete erro" + ex.getMessage());
        }

        // Reached only after a successful delete.
        RecordSaveFormServiceHelper.recordSaveFormToCache(entityName);
        return pks;
    }

    /**
     * 检查是否需要重建分析模型明细动态实体, 不存在时创建
     */
    public static void checkAndRebuildEntity(Object analysisModelId, String tableNumber) {
        // The id may be a Long or a numeric String; any other type returns without doing anything,
        // and a non-numeric String throws NumberFormatException from parseLong.
        Long modelId;
        if (analysisModelId instanceof Long) {
            modelId = (Long) analysisModelId;
        } else if (analysisModelId instanceof String) {
            modelId = Long.parseLong((String) analysisModelId);
        } else {
            return;
        }
        if (StringUtils.isEmpty(tableNumber)) {
            return;
        }
        // Checked first without the lock so that existing entities cost no synchronization; the
        // check is repeated inside the lock so that a second thread does not create the entity
        // again.
        boolean exist = MetadataDao.checkNumber(AnalysisModelUtil.buildDetailEntityNumber(tableNumber));
        if (!exist) {
            synchronized (FAFTableDataHelper.class) {
                if (!MetadataDao.checkNumber(AnalysisModelUtil.buildDetailEntityNumber(tableNumber))) {
                    // 涉及动态实体创建, 这里动态加锁, 防止多个线程同时刷新table
                    DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel", "tablename");
                    FAFTableUtil.createOrDropTable(modelId, FAFWorkTaskTypeEnum.Create_Table_Task, tableNumber, analysisModel.getString("tablename"), Boolean.FALSE);
                }
            }
        }
    }

    /**
     * 检查是否需要重建分析模型动态实体, 不存在时创建
     */
    public static void checkAndRebuildEntity(Object analysisModelId) {
        // Unlike the overload above, the tablenumber is read from the model itself and the main
        // entity number is checked rather than the detail one.
        Long modelId;
        if (analysisModelId instanceof Long) {
            modelId = (Long) analysisModelId;
        } else if (analysisModelId instanceof String) {
            modelId = Long.parseLong((String) analysisModelId);
        } else {
            return;
        }

        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel", "tablenumber, tablename");
        String entityNumber = analysisModel.getString("tablenumber");
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        boolean exist = MetadataDao.checkNumber(AnalysisModelUtil.buildEntityNumber(entityNumber));
        if (!exist) {
            // This lock is held on the class object, so it only serializes threads in the same
            // JVM.
            synchronized (FAFTableDataHelper.class) {
                if (!MetadataDao.checkNumber(AnalysisModelUtil.buildEntityNumber(entityNumber))) {
                    // 涉及动态实体创建, 这里动态加锁, 防止多个线程同时刷新table
                    FAFTableUtil.createOrDropTable(modelId, FAFWorkTaskTypeEnum.Create_Table_Task, entityNumber, analysisModel.getString("tablename"), Boolean.FALSE);
                }
            }
        }
    }
}
