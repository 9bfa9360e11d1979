/*
 * Serves the trial-calculation report. query builds an index from the query parameters and commits
 * it to the calculation service. It then reads the result data set from the algo cache by the
 * returned cache id and narrows it with one filter per index variable. queryCalculteResult stores
 * the built index and the result row meta in instance fields, so getColumns relies on query having
 * run first on the same plugin instance; while rowMeta is still null it returns the incoming
 * columns untouched. Each result field becomes one column: a dimension column, a hidden id column
 * for "_id_" names, or an index value column.
 */
package kd.macc.faf.fas;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoException;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.FAFDimensionTypeEnum;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.enums.FAFSystemVariableEnum;
import kd.macc.faf.fas.index.func.algo.FAFResultFilterFunction;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.index.model.FAFVariable;
import kd.macc.faf.fas.service.factory.FAFIndexServiceFactory;
import kd.macc.faf.fas.service.helper.FAFCalcCacheServiceHelper;
import kd.macc.faf.helper.FAFDimensionHelper;

/**
 * 指标试计算报表数据插件
 * 按查询参数（指标、维度设置、值类型）构建指标，提交指标计算服务计算，报表数据取自计算结果缓存；
 * 报表列按计算结果字段生成：维度列 + 指标值列（本期或各值类型）
 */
public class FAFIndexTestRptListPlugin extends AbstractReportListDataPlugin {

    /**
     * Name of the algo context used when turning the cached result back into a data set.
     */
    private static final String ALGO_KEY = FAFIndexTestRptListPlugin.class.getName();

    /** 试计算的指标 */
    private FAFIndex fasIndex;

    /** 计算结果字段 */
    private RowMeta rowMeta;

    /**
     * Computes once and reads the cache. If that read throws AlgoException, the entry is cleared
     * by its cache key and the index is computed a second time; a failure on the second read is
     * not caught. A missing cache id in either round ends the query through getCacheId's business
     * exception.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable {
        Map<String, Object> result = queryCalculteResult(queryParam);
        CachedDataSet cachedDataSet;
        try {
            cachedDataSet = Algo.getCacheDataSet(getCacheId(result));
        } catch (AlgoException ex) {
            // 缓存的结果集已失效，清除缓存后重新计算
            FAFCalcCacheServiceHelper.clearCache((String) result.getOrDefault(FAFIndexConstants.MK_RESULT_CACHEKEY, ""));
            // Recomputing also replaces fasIndex and rowMeta, so the variables and columns used
            // afterwards match the fresh result.
            result = queryCalculteResult(queryParam);
            cachedDataSet = Algo.getCacheDataSet(getCacheId(result));
        }
        DataSet dataSet = cachedDataSet.toDataSet(Algo.create(ALGO_KEY), false);
        // 按变量过滤
        for (FAFVariable variable : fasIndex.getVariableList()) {
            // Filters chain, so a row stays only if it passes every variable's filter on the
            // "_id_" column for that variable's field; with no variables the data set is returned
            // unfiltered.
            dataSet = dataSet.filter(new FAFResultFilterFunction("_id_" + variable.getFieldName(),
                    FAFSystemVariableEnum.getValues(variable.getVariableCode())));
        }
        return dataSet;
    }

    /**
     * 计算指标：返回计算结果（rowMeta、cacheId、cacheKey）及指标（fasindex）
     */
    public Map<String, Object> queryCalculteResult(ReportQueryParam queryParam) {
        FAFIndex index = FAFIndexBusinessHelper.buildFasIndex(queryParam);
        Map<String, Object> commit = FAFIndexServiceFactory.getCalculateService().commit(index);
        // A null reply gives a map without a cache id, which makes getCacheId throw. Otherwise the
        // reply is copied in order, so adding "fasindex" leaves the service's own map unchanged.
        Map<String, Object> result = commit == null ? new HashMap<>(1) : new LinkedHashMap<>(commit);
        result.put("fasindex", index);
        this.fasIndex = index;
        this.rowMeta = (RowMeta) result.get(FAFIndexConstants.MK_RESULT_ROWMETA);
        return result;
    }

    /**
     * Returns the id stored under MK_RESULT_CACHEID, or throws a localized business exception when
     * the calculation produced none.
     */
    private String getCacheId(Map<String, Object> result) {
        String cacheId = (String) result.get(FAFIndexConstants.MK_RESULT_CACHEID);
        if (cacheId == null) {
            throw new KDBizException(ResManager.loadKDString("指标没有计算结果。", "FAFIndexTestRptListPlugin_0",
                    "macc-faf-formplugin", new Object[0]));
        }
        return cacheId;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        if (rowMeta == null) {
            return columns;
        }
        // Maps dimension number to dimension; if two dimensions share a number, the later one
        // wins.
        Map<String, DynamicObject> dimensionMap = new HashMap<>(8);
        for (DynamicObject dimension : fasIndex.getDimensions()) {
            dimensionMap.put(dimension.getString("number"), dimension);
        }
        List<AbstractReportColumn> resultColumns = new ArrayList<>(rowMeta.getFieldCount());
        // Fields are handled in row meta order, and the new columns are appended after the columns
        // passed in.
        for (Field field : rowMeta.getFields()) {
            String fieldName = field.getName();
            DynamicObject dimension = dimensionMap.get(fieldName);
            // The dimension match is checked before the "_id_" prefix, so a dimension whose number
            // starts with "_id_" still gets a dimension column.
            if (dimension != null) {
                resultColumns.add(buildDimensionColumn(field, dimension));
            } else if (fieldName.startsWith("_id_")) {
                // 轻分析：组织原始id
                ReportColumn column = buildColumn(fieldName, getOrgIdCaption(), "integer");
                column.setHide(true);
                resultColumns.add(column);
            } else {
                resultColumns.add(buildIndexColumn(field));
            }
        }
        columns.addAll(resultColumns);
        return columns;
    }

    /**
     * 维度列：轻分析已转换为名称的维度为文本，否则按维度类型
     */
    private ReportColumn buildDimensionColumn(Field field, DynamicObject dimension) {
        // Checks run in a fixed order. A string field on a "qing" request is plain text even if
        // the dimension has base data. Otherwise base data gives a basedata column bound to that
        // entity, an enum dimension gives a combo with its value items, a date dimension gives a
        // date column, and anything else is text.
        String fieldName = field.getName();
        String caption = dimension.getString("name");
        String dimensiontype = dimension.getString("dimensiontype");
        if ("qing".equals(fasIndex.getRequestSource()) && DataType.StringType.equals(field.getDataType())) {
            return buildColumn(fieldName, caption, "text");
        }
        String basedata = FAFIndexBusinessHelper.getBasedataByDimension(dimension);
        if (basedata != null) {
            ReportColumn column = buildColumn(fieldName, caption, "basedata");
            column.setEntityId(basedata);
            return column;
        }
        if (FAFDimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
            ComboReportColumn column = new ComboReportColumn();
            column.setFieldKey(fieldName);
            column.setCaption(new LocaleString(caption));
            column.setFieldType("combofield");
            column.setComboItems(FAFDimensionHelper.getValueMapItems(dimension));
            return column;
        }
        if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
            return buildColumn(fieldName, caption, "date");
        }
        return buildColumn(fieldName, caption, "text");
    }

    /**
     * 指标值列：本期（_index_）为指标名称，值类型（_c00_ ~ _c04_）为原值取指标名称、其他取值类型名称
     */
    private ReportColumn buildIndexColumn(Field field) {
        // A field with the NONE prefix takes the index name as caption. Other fields take the
        // comparison caption built from the index name and field name, or the raw field name when
        // none is found. BigDecimal fields become decimal columns with the index scale and zeros
        // shown, Long or Integer fields integer columns, and the rest text.
        String fieldName = field.getName();
        String caption;
        if (fieldName.startsWith(FAFComparisonMetaEnum.NONE.getPrefix())) {
            caption = fasIndex.getName();
        } else {
            caption = FAFComparisonEnum.getCaption(fasIndex.getName(), fieldName);
            if (caption == null) {
                caption = fieldName;
            }
        }
        if (DataType.BigDecimalType.equals(field.getDataType())) {
            ReportColumn column = buildColumn(fieldName, caption, "decimal");
            column.setScale(fasIndex.getScale());
            column.setZeroShow(true);
            return column;
        }
        if (DataType.LongType.equals(field.getDataType()) || DataType.IntegerType.equals(field.getDataType())) {
            return buildColumn(fieldName, caption, "integer");
        }
        return buildColumn(fieldName, caption, "text");
    }

    private String getOrgIdCaption() {
        DynamicObject dimensionOrg = fasIndex.getDimensionOrg();
        // Example: an org dimension named "Company" gives the caption "Companyid"; with no org
        // dimension the caption is just "id".
        return dimensionOrg == null ? "id" : dimensionOrg.getString("name") + "id";
    }

    /**
     * Plain column with key, caption wrapped in a LocaleString, and field type; callers add entity
     * id, scale or hiding afterwards.
     */
    private ReportColumn buildColumn(String fieldKey, String caption, String fieldType) {
        ReportColumn column = new ReportColumn();
        column.setFieldKey(fieldKey);
        column.setCaption(new LocaleString(caption));
        column.setFieldType(fieldType);
        return column;
    }
}
