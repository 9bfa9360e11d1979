/*
 * Builds the query descriptions a data-sync task needs for one sync scheme. getRdbSqlInfoByMeta
 * describes a read of the analysis model's own table, filtered by org, period and del.
 * getRdbSqlIteratorByMeta describes a read of the source business entity: it maps the model's org
 * and period dimensions to source fields and adds type and period filters. It then calls
 * statisticsGroupCount to count source rows per org and build one split filter per org. As a side
 * effect, requested orgs with no source rows have their model rows deleted, which relies on the
 * table number that getRdbSqlIteratorByMeta stores on the meta first.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.faf.dto.DataExtractingDTO;
import kd.macc.faf.engine.model.FAFWorkTaskMeta;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.model.impl.ThreeValueTuple;
import kd.macc.faf.rdb.RdbSQLInfo;
import kd.macc.faf.rdb.RdbSQLSplitTaskIterator;
import kd.macc.faf.util.AnalysisModelUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 与数据库相关的迭代信息
 */
public class FAFRdbSqlIteratorHelper {
    /**
     * Written to only by deleteNotDataSourceData, to record whether the importbatch condition was
     * added.
     */
    private static final Log logger = LogFactory.getLog(FAFRdbSqlIteratorHelper.class);

    /**
     * 获取分析模型数据表的查询信息
     */
    public static RdbSQLInfo getRdbSqlInfoByMeta(FAFWorkTaskMeta meta) {
        DataExtractingDTO dataExtractingDTO = meta.getDataExtractingDTO();
        Long dataSchemeId = meta.getDataSchemeId();
        // The scheme's analysismodel reference supplies both the model table number and the
        // dimension entries used below.
        DynamicObject schemeObj = BusinessDataReader.loadSingle(dataSchemeId, EntityMetadataCache.getDataEntityType("pa_syncdataschema"));
        Object tableNumber = schemeObj.getDynamicObject("analysismodel").get("tablenumber");
        // A null or empty table number means the model table does not exist yet, so nothing can be
        // queried. toString is needed because the value is read as Object.
        if (tableNumber == null || StringUtils.isEmpty(tableNumber.toString())) {
            throw new KDBizException(ResManager.loadKDString("同步数据前请先创建数据表。", "FAFRdbSqlIteratorHelper_0", "macc-faf-common", new Object[0]));
        }

        List<QFilter> qFilters = new ArrayList<>(10);

        DynamicObjectCollection dimEntry =
            (DynamicObjectCollection)schemeObj.getDynamicObject("analysismodel").get("dimension_entry");
        // Only entries whose necessity is ORG or PERIOD add a filter, built on the model dimension
        // number. If several entries carry the same necessity, each one adds its own filter.
        for (DynamicObject dim : dimEntry) {
            if (DimensionNecessityEnum.ORG.getCode().equals(dim.get("necessity_dim"))) {
                qFilters.add(dataExtractingDTO.getOrgQFilter(dim.getDynamicObject("dimension").getString("number")));
            } else {
                if (DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
                    qFilters.add(dataExtractingDTO.getPeriodQFilter(dim.getDynamicObject("dimension").getString("number")));
                }
            }
        }
        // Keeps only rows whose del field is 0.
        qFilters.add(new QFilter("del", "=", 0L));
        return new RdbSQLInfo(null,
                AnalysisModelUtil.buildEntityNumber(tableNumber.toString()), null,
                qFilters.toArray(new QFilter[0]));
    }

    /**
     * 获取业务数据数据库查询信息
     */
    public static RdbSQLSplitTaskIterator getRdbSqlIteratorByMeta(FAFWorkTaskMeta meta) {
        DataExtractingDTO dataExtractingDTO = meta.getDataExtractingDTO();
        Long dataSchemeId = meta.getDataSchemeId();

        DynamicObject schemeObj = BusinessDataReader.loadSingle(dataSchemeId, EntityMetadataCache.getDataEntityType("pa_syncdataschema"));
        String tableNumber = (String)schemeObj.getDynamicObject("analysismodel").get("tablenumber");
        if (tableNumber == null || StringUtils.isEmpty(tableNumber)) {
            throw new KDBizException(ResManager.loadKDString("同步数据前请先创建数据表。", "FAFRdbSqlIteratorHelper_0", "macc-faf-common", new Object[0]));
        }
        // Stored on the meta so that deleteNotDataSourceData can later derive the model and detail
        // entity names.
        meta.setTableNumber(tableNumber);

        //定义查询过滤
        //在找到组织过滤后，以组织字段进行分组，在分组中再插入全局过滤和期间过滤

        //组织和期间维度
        DynamicObjectCollection dimEntry =
            (DynamicObjectCollection)schemeObj.getDynamicObject("analysismodel").get("dimension_entry");
        // Keys are model dimension numbers and values are the markers "org" or "period". If a
        // number repeats, the later entry overwrites the earlier one.
        Map<String, String> dimensionMap = new HashMap<>(2);
        for (DynamicObject dim : dimEntry) {
            if (DimensionNecessityEnum.ORG.getCode().equals(dim.get("necessity_dim"))) {
                dimensionMap.put(dim.getDynamicObject("dimension").getString("number"), "org");
            } else {
                if (DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))) {
                    dimensionMap.put(dim.getDynamicObject("dimension").getString("number"), "period");
                }
            }
        }
        //数据源维度字段
        DynamicObjectCollection dimMap = schemeObj.getDynamicObjectCollection("dimensionmapentry");

        //获取数据集维度id
        Object[] dimensionPks = new Object[dimMap.size()];
        //组织和期间的维度编码及数据源字段
        String[] orgAndPeriodTargetNumber = new String[2];
        String[] orgAndPeriodField = new String[2];
        // Each source mapping whose dimension is marked org or period records its source field and
        // dimension number in slot 0 or 1. A later match replaces an earlier one. Every mapping's
        // dimension pk is collected for the single type lookup further down.
        for (int i = 0; i < dimensionPks.length; i++) {
            DynamicObject dim = (DynamicObject)dimMap.get(i);
            DynamicObject dimension = (DynamicObject)dim.get("dimension");
            String fieldNumber = dimension.getString("number");
            String fieldMark = dimensionMap.get(fieldNumber);
            if (StringUtils.isNotEmpty(fieldMark)) {
                String dimField = dim.getString("dimensionfield");
                if (fieldMark.equals("org")) {
                    orgAndPeriodField[0] = dimField;
                    orgAndPeriodTargetNumber[0] = fieldNumber;
                } else if (fieldMark.equals("period")) {
                    orgAndPeriodField[1] = dimField;
                    orgAndPeriodTargetNumber[1] = fieldNumber;
                }
            }
            dimensionPks[i] = dimension.getPkValue();
        }

        // Both the org and the period dimension must be mapped to a source field before any source
        // query is built.
        if (orgAndPeriodField[0] == null) {
            throw new KDBizException(ResManager.loadKDString("请录入组织过滤条件。", "FAFRdbSqlIteratorHelper_1", "macc-faf-common", new Object[0]));
        }
        if (orgAndPeriodField[1] == null) {
            throw new KDBizException(ResManager.loadKDString("请录入期间过滤条件。", "FAFRdbSqlIteratorHelper_2", "macc-faf-common", new Object[0]));
        }

        long dataSourceId = schemeObj.getDynamicObject("datasource").getLong("id");
        DynamicObject dataSource = BusinessDataReader.loadSingle(dataSourceId, EntityMetadataCache.getDataEntityType("pa_datasourceconfig"));
        // The data source's own filter may be null, so each addition below either creates the
        // filter or extends it.
        QFilter dataSourceQFilter = FAFDataSourceConfigHelper.queryOneDataSourceFilterById(dataSourceId);

        String dataSourceEntityNumber = dataSource.getDynamicObject("entity_number").getString("number");

        Map<Object, DynamicObject> dimTypeMap = FAFDimensionHelper.queryDimensionType(dimensionPks);

        // Only mappings with a non-empty field that is neither the org field nor the period field,
        // and does not start with "dim_", get a type restriction. For example, a field mapped to a
        // dimension with typefield "type" and group G is limited to the ids of dimensionsource
        // records whose type equals G.
        for (DynamicObject dim : dimMap) {
            DynamicObject dimension = (DynamicObject)dim.get("dimension");
            String dimField = dim.getString("dimensionfield");
            if (!StringUtils.isNotEmpty(dimField) || orgAndPeriodField[0].equals(dimField) ||
                    orgAndPeriodField[1].equals(dimField) || dimField.startsWith("dim_")) {
                continue;
            }
            DynamicObject dimen = dimTypeMap.get(dimension.getPkValue());
            String typeField = dimen.getString("typefield");
            // Dimensions with no type field add no restriction.
            if (!StringUtils.isNotEmpty(typeField)) {
                continue;
            }
            List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(dimen.getString("dimensionsource"),
                    new QFilter[] {
                            new QFilter(typeField, "=", dimen.get("group"))}, null, -1);
            if (dataSourceQFilter == null) {
                dataSourceQFilter = new QFilter(dimField, "in", primaryKeys);
            } else {
                // The return value of and is ignored, so the filter is extended in place.
                dataSourceQFilter.and(new QFilter(dimField, "in", primaryKeys));
            }
        }

        if (dataSourceQFilter == null) {
            // The period condition is always applied to the source period field, so the base
            // filter is never null after this step.
            dataSourceQFilter = dataExtractingDTO.getPeriodQFilter(orgAndPeriodField[1]);
        } else {
            dataSourceQFilter.and(dataExtractingDTO.getPeriodQFilter(orgAndPeriodField[1]));
        }

        //统计分组
        Integer totalCount = 0;
        // Used only as the initial capacity of the per-org count map.
        int groupSize = dataExtractingDTO.getOrgIds().length;
        String groupField = orgAndPeriodField[0];
        // The org condition is added to a copy used only for counting. The base filter handed to
        // the iterator has no org condition, because each split filter adds its own org equality.
        QFilter qFilter = dataSourceQFilter.copy().and(dataExtractingDTO.getOrgQFilter(orgAndPeriodField[0]));
        List<ThreeValueTuple<QFilter[], Integer, Integer>> splitQFilters =
            statisticsGroupCount(dataSourceEntityNumber, qFilter, groupSize, groupField, dataExtractingDTO, meta);
        for (ThreeValueTuple<QFilter[], Integer, Integer> tuple : splitQFilters) {
            // The total is the sum of the per-org counts. For example, an org with 3 rows and
            // another with 5 give 8.
            totalCount += tuple.getValue();
        }
        //业务数据数据库查询信息
        return new RdbSQLSplitTaskIterator(null, dataSourceEntityNumber, null, dataSourceQFilter.toArray(), splitQFilters,
            orgAndPeriodTargetNumber, 100000, totalCount);
    }

    /**
     * 统计分组总数, 以组织分组
     */
    public static List<ThreeValueTuple<QFilter[], Integer, Integer>> statisticsGroupCount(String entityNumber,
            QFilter qFilters, Integer groupSize, String groupField,
            DataExtractingDTO dataExtractingDTO,
            FAFWorkTaskMeta meta) {
        StringBuilder selectFields = new StringBuilder();
        // For the two voucher entities, selecting the entry id makes the data set carry one row
        // per entry, so entries are counted rather than headers.
        if ("ai_bizvoucher".equals(entityNumber)) {
            selectFields.append("entryentity.id,");
        } else if ("gl_voucher".equals(entityNumber)) {
            selectFields.append("entries.id,");
        } else {
            selectFields.append("id,");
        }
        selectFields.append(groupField);

        Map<Object, Integer> groupMap = new HashMap<>(groupSize);
        //分组统计分录行数

        try (DataSet ds = QueryServiceHelper.queryDataSet("PARdbSqlIteratorHelper.statistics", entityNumber,
                selectFields.toString(), new QFilter[] {qFilters}, null)) {
            // Counts the rows for each value of the group field. A null org value is counted as
            // its own group.
            for (Row next : ds) {
                Object key = next.get(groupField);
                if (groupMap.containsKey(key)) {
                    groupMap.put(key, groupMap.get(key) + 1);
                } else {
                    groupMap.put(key, 1);
                }
            }
        }

        //删除缺失组织的集合数据
        Set<Object> orgIds = new HashSet<>(dataExtractingDTO.getOrgIdSet());
        // What remains are requested orgs that had no source rows. For example, requested {1,2,3}
        // with rows found for {1,3} leaves {2}.
        orgIds.removeAll(groupMap.keySet());

        List<ThreeValueTuple<QFilter[], Integer, Integer>> splitQFilters = new ArrayList<>(groupMap.size());
        // One tuple per org that has rows: an equality filter on the group field, 0, and that
        // org's row count. The list follows HashMap iteration order, not the order the orgs were
        // requested in.
        for (Map.Entry<Object, Integer> entry : groupMap.entrySet()) {
            ThreeValueTuple<QFilter[], Integer, Integer> tuple =
                new ThreeValueTuple<>(
                    new QFilter[] {new QFilter(groupField, "=", entry.getKey())}, 0, entry.getValue());
            splitQFilters.add(tuple);
        }

        // Stale model data is deleted only when some requested org has no source rows. This
        // happens before the split filters are returned.
        if (!orgIds.isEmpty()) {
            deleteNotDataSourceData(dataExtractingDTO, orgIds, meta);
        }

        return splitQFilters;
    }

    /**
     * 删除源表中不存在的数据
     */
    private static void deleteNotDataSourceData(DataExtractingDTO dataExtractingDTO,
                                                Set<Object> orgSet, FAFWorkTaskMeta meta) {
        // The delete filter uses the model's org and period dimension numbers from the DTO, not
        // the source field names.
        QFilter deleteFilter = new QFilter(dataExtractingDTO.getOrgDimNumber(), "in", orgSet);
        deleteFilter.and(dataExtractingDTO.getPeriodQFilter(dataExtractingDTO.getPeriodDimNumber()));

        MainEntityType outputDynEntity =
            EntityMetadataCache.getDataEntityType(AnalysisModelUtil.buildEntityNumber(meta.getTableNumber()));
        MainEntityType detailEntity =
            EntityMetadataCache.getDataEntityType(AnalysisModelUtil.buildDetailEntityNumber(meta.getTableNumber()));

        // When the model entity has an importbatch property, only rows whose importbatch equals a
        // single space are deleted.
        if (outputDynEntity.getProperty("importbatch") != null) {
            logger.info("have importbatch field, add filter which importbatch is empty");
            deleteFilter.and(new QFilter("importbatch", "=", " "));
        } else {
            logger.info(String.format("%s does not have importbatch field", outputDynEntity.getName()));
        }
        // Detail rows are deleted before model rows, using the same filter.
        DeleteServiceHelper.delete(detailEntity.getName(), new QFilter[] {deleteFilter});
        DeleteServiceHelper.delete(outputDynEntity.getName(), new QFilter[] {deleteFilter});
    }

}
