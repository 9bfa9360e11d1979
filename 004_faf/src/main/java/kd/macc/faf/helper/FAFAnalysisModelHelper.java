/*
 * Static helpers over the analysis model entity with no shared state; each call queries or loads
 * the model itself. They load models from cache, decide whether a model is on the new version,
 * raise its version, and read its table number, dimensions, measures, organization and period
 * dimensions and time dimension. They also work out the period filter for scheduled data fetching
 * and find the external system and source model its dimensions or measures were imported from.
 */
package kd.macc.faf.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.constant.FAFEntityConstants;
import kd.macc.faf.enums.DateRangeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.ImportSystemSourceTypeEnum;
import kd.macc.faf.enums.ModelVersionEnum;
import kd.macc.faf.util.AnalysisModelUtil;
import kd.macc.faf.util.DateUtil;

/**
 * 分析模型助手：模型加载、版本判断与升级、必录维度查询、定时取数参数中的期间
 */
public class FAFAnalysisModelHelper {

    private static final String EN_ANALYSIS_MODEL = FAFEntityConstants.EN_ANALYSIS_MODEL;

    /**
     * Entry keys and the field path of each dimension entry's necessity type, used in query fields
     * and filters.
     */
    private static final String KEY_DIMENSION_ENTRY = "dimension_entry";
    private static final String KEY_MEASURE_ENTRY = "measure_entry";
    private static final String KEY_NECESSITY_DIM = "dimension_entry.necessity_dim";

    /**
     * 时间维度(必录维度：期间)上的维度属性
     */
    private static final String TIME_DIMENSION_GROUP = "dimension_entry.dimension.group";
    private static final String TIME_DIMENSION_TYPE = "dimension_entry.dimension.dimensiontype";
    private static final String TIME_DIMENSION_SOURCE = "dimension_entry.dimension.dimensionsource";

    /**
     * 加载分析模型，含维度分录和度量分录
     */
    public static DynamicObject loadAnalysisModel(Long analysisModelId) {
        return BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, EN_ANALYSIS_MODEL);
    }

    /**
     * 模型是否为新版本：版本为新版本且明细表(_d)已建
     */
    public static boolean isModelNewVersion(Long analysisModelId) {
        // Selects only the two fields the check reads; a missing model yields null, which the
        // overload treats as not new.
        DynamicObject analysisModel = QueryServiceHelper.queryOne(EN_ANALYSIS_MODEL, "version,tablenumber",
                new QFilter("id", QCP.equals, analysisModelId).toArray());
        return isModelNewVersion(analysisModel);
    }

    /**
     * 模型是否为新版本：版本为新版本且明细表(_d)已建
     */
    public static boolean isModelNewVersion(DynamicObject analysisModel) {
        if (analysisModel == null) {
            return false;
        }
        String tableNumber = analysisModel.getString("tablenumber");
        // All three conditions must hold: the version text equals new_version's getCodeStr, the
        // table number is not blank, and the detail entity number built from it exists in
        // metadata. The checks short-circuit, so the metadata lookup runs only after the first two
        // pass.
        return ModelVersionEnum.new_version.getCodeStr().equals(analysisModel.getString("version"))
                && StringUtils.isNotBlank(tableNumber)
                && MetadataDao.checkNumber(AnalysisModelUtil.buildDetailEntityNumber(tableNumber));
    }

    /**
     * 建表成功后，将模型版本置为新版本
     */
    public static void upgradeModelVersion(Long analysisModelId) {
        // Loads the full model object, which is then changed and saved; a missing model is
        // ignored.
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(analysisModelId, EN_ANALYSIS_MODEL);
        if (analysisModel == null) {
            return;
        }
        String newVersion = ModelVersionEnum.new_version.getCodeStr();
        // Saves only when the version differs, so repeated calls on an upgraded model write
        // nothing.
        if (!newVersion.equals(analysisModel.getString("version"))) {
            analysisModel.set("version", newVersion);
            SaveServiceHelper.update(analysisModel);
        }
    }

    /**
     * 模型数据表编码
     */
    public static String queryTableNumber(Long analysisModelId) {
        DynamicObject analysisModel = QueryServiceHelper.queryOne(EN_ANALYSIS_MODEL, "tablenumber",
                new QFilter("id", QCP.equals, analysisModelId).toArray());
        // Null when no model has the id.
        return analysisModel == null ? null : analysisModel.getString("tablenumber");
    }

    /**
     * 分析体系下的分析模型id
     */
    public static List<Object> queryAnalysisModelIdsBySysTemId(Long analysisSystemId) {
        // Returns the primary keys of models whose analysis_system equals the given id.
        return QueryServiceHelper.queryPrimaryKeys(EN_ANALYSIS_MODEL,
                new QFilter("analysis_system", QCP.equals, analysisSystemId).toArray(), null, -1);
    }

    /**
     * 模型的维度和度量，按模型分录顺序
     *
     * @return dimensionmapentry -> 维度，measuremapentry -> 度量
     */
    public static Map<String, DynamicObject[]> queryDimensionAndMeasureById(Object analysisModelId) {
        // If the model is not found, both arrays are empty, since getEntryBaseData returns an
        // empty array for a null model.
        DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, EN_ANALYSIS_MODEL);
        Map<String, DynamicObject[]> result = new HashMap<>(2);
        result.put("dimensionmapentry", getEntryBaseData(analysisModel, KEY_DIMENSION_ENTRY, "dimension"));
        result.put("measuremapentry", getEntryBaseData(analysisModel, KEY_MEASURE_ENTRY, "measure"));
        return result;
    }

    /**
     * 模型的组织、期间必录维度
     *
     * @return 模型id -> (维度id -> 必录维度类型)，每个模型都有一项
     */
    public static Map<Long, Map<Long, String>> queryOrgAndPeriodDimension(Long[] analysisModelIds) {
        // Every requested id is seeded with an empty map, so models without org or period
        // dimensions still appear in the result; a null array throws here.
        Map<Long, Map<Long, String>> result = new HashMap<>(analysisModelIds.length);
        for (Long analysisModelId : analysisModelIds) {
            result.put(analysisModelId, new HashMap<>(2));
        }
        QFilter[] filters = new QFilter[]{new QFilter("id", QCP.in, analysisModelIds),
                new QFilter(KEY_NECESSITY_DIM, QCP.in, new String[]{DimensionNecessityEnum.ORG.getCode(),
                        DimensionNecessityEnum.PERIOD.getCode()})};
        // One row comes back per matching dimension entry, holding the model id, dimension id and
        // its necessity code.
        DynamicObjectCollection rows = QueryServiceHelper.query(EN_ANALYSIS_MODEL,
                "id,dimension_entry.dimension," + KEY_NECESSITY_DIM, filters);
        for (DynamicObject row : rows) {
            // Example: for ids [1, 2] where model 1 has org dimension 10 and period dimension 20,
            // the result is {1: {10: org code, 20: period code}, 2: {}}; a dimension listed twice
            // keeps the later code.
            result.computeIfAbsent(row.getLong("id"), k -> new HashMap<>(2))
                    .put(row.getLong("dimension_entry.dimension"), row.getString(KEY_NECESSITY_DIM));
        }
        return result;
    }

    /**
     * 模型的时间维度(必录维度：期间)
     *
     * @return 含 dimension_entry.dimension.group(期间类型)、dimensiontype(维度类型)、dimensionsource(基础资料来源)，
     * 模型没有时间维度时为null
     */
    public static DynamicObject queryModelNecessityTimeDimension(Long analysisModelId) {
        QFilter[] filters = new QFilter[]{new QFilter("id", QCP.equals, analysisModelId),
                new QFilter(KEY_NECESSITY_DIM, QCP.equals, DimensionNecessityEnum.PERIOD.getCode())};
        // The selected fields come back under their full entry paths, which is why callers read
        // them with the TIME_DIMENSION_ constants.
        return QueryServiceHelper.queryOne(EN_ANALYSIS_MODEL,
                String.join(",", "id", TIME_DIMENSION_GROUP, TIME_DIMENSION_TYPE, TIME_DIMENSION_SOURCE), filters);
    }

    /**
     * 取数前是否要校验期间状态：模型的时间维度取自期间基础资料(会计期间、分析期间)时要校验，日期等其他时间维度不校验
     */
    public static boolean validatePrePeriodStatus(Long analysisModelId) {
        DynamicObject timeDimension = queryModelNecessityTimeDimension(analysisModelId);
        // A model without a period dimension needs no status check.
        if (timeDimension == null) {
            return false;
        }
        String periodBaseData = timeDimension.getString(TIME_DIMENSION_SOURCE);
        // Only the two period base-data entities require a check; any other source, such as a
        // date, returns false.
        return FAFEntityConstants.EN_BD_PERIOD.equals(periodBaseData)
                || FAFEntityConstants.EN_PA_ANALYSISPERIOD.equals(periodBaseData);
    }

    /**
     * 定时取数参数中要取数的期间：期间基础资料(periodbasedata)中当天所在的期间；
     * 时间范围为"前、前前期间"时，再往前推 count 个期间。
     *
     * @return 期间的过滤条件，找不到期间时为null
     */
    public static QFilter getPeriodQFilterInSyncParam(DynamicObject syncParam) {
        // Without a period base-data entity in the parameters there is nothing to filter on.
        String periodBaseData = syncParam.getString("periodbasedata");
        if (StringUtils.isBlank(periodBaseData)) {
            return null;
        }
        // Null when the base data is not supported or the model has no period type; see
        // getPeriodScopeFilter.
        QFilter periodScope = getPeriodScopeFilter(syncParam.getLong("model_id"), periodBaseData);
        if (periodScope == null) {
            return null;
        }
        // The analysis period entity stores its start as startdate, the other period entity as
        // begindate.
        String beginDateField = FAFEntityConstants.EN_PA_ANALYSISPERIOD.equals(periodBaseData) ? "startdate" : "begindate";
        Date today = DateUtil.getCurrentDate();
        // The current period is the one whose range contains today, both ends included.
        QFilter currentFilter = new QFilter(beginDateField, QCP.less_equals, today)
                .and(new QFilter("enddate", QCP.large_equals, today));
        DynamicObject currentPeriod = QueryServiceHelper.queryOne(periodBaseData, "id," + beginDateField,
                new QFilter[]{periodScope, currentFilter});
        // No period covering today means no filter.
        if (currentPeriod == null) {
            return null;
        }
        Object periodId = currentPeriod.get("id");
        // The count applies only when the date range is FEW_DAYS_AGO. Otherwise, and for a count
        // of 0 or below, the current period itself is used.
        int offset = DateRangeEnum.FEW_DAYS_AGO == DateRangeEnum.getDateRangeEnum(syncParam.getString("daterange"))
                ? syncParam.getInt("count") : 0;
        if (offset > 0) {
            // 当前期间之前的期间，由近及远
            QFilter beforeFilter = new QFilter(beginDateField, QCP.less_than, currentPeriod.getDate(beginDateField));
            // Example: with count 2, up to two periods starting before the current one are read
            // newest first, and the second of them, two periods back, is chosen. With fewer than
            // two earlier periods the result is null.
            DynamicObjectCollection prePeriods = QueryServiceHelper.query(periodBaseData, "id",
                    new QFilter[]{periodScope, beforeFilter}, beginDateField + " desc", offset);
            if (prePeriods.size() < offset) {
                return null;
            }
            periodId = prePeriods.get(offset - 1).get("id");
        }
        return new QFilter("id", QCP.equals, periodId);
    }

    /**
     * 模型可用的期间范围：分析期间取明细非调整期；会计期间取模型期间类型下的非调整期
     */
    private static QFilter getPeriodScopeFilter(Long analysisModelId, String periodBaseData) {
        // Analysis periods are limited to leaf, non-adjusting rows. Accounting periods are limited
        // to non-adjusting periods of the model's period type, taken from its time dimension's
        // group; a missing time dimension or a group of 0 gives null. Any other base data gives
        // null.
        if (FAFEntityConstants.EN_PA_ANALYSISPERIOD.equals(periodBaseData)) {
            return new QFilter("isleaf", QCP.equals, true).and(new QFilter("isadjust", QCP.equals, false));
        }
        if (FAFEntityConstants.EN_BD_PERIOD.equals(periodBaseData)) {
            DynamicObject timeDimension = queryModelNecessityTimeDimension(analysisModelId);
            if (timeDimension == null || timeDimension.getLong(TIME_DIMENSION_GROUP) == 0) {
                return null;
            }
            return new QFilter("periodtype", QCP.equals, timeDimension.getLong(TIME_DIMENSION_GROUP))
                    .and(new QFilter("isadjustperiod", QCP.equals, false));
        }
        return null;
    }

    /**
     * 模型维度/度量的外部引入来源(EPM、BCM)及来源模型
     *
     * @return (来源系统, 来源模型id，无映射时为0)，维度和度量都不是外部引入时为null
     */
    public static Tuple<ImportSystemSourceTypeEnum, Long> getModelSystemSourceInfo(Long analysisModelId) {
        // The first external source found fixes the system, and entries from the other system are
        // skipped. Example: dimensions from EPM, BCM, EPM give EPM with the two EPM dimension ids,
        // and measures are then kept only if they are from EPM too.
        DynamicObject analysisModel = loadAnalysisModel(analysisModelId);
        if (analysisModel == null) {
            return null;
        }
        ImportSystemSourceTypeEnum systemSource = null;
        List<Object> dimensionIds = new ArrayList<>(8);
        for (DynamicObject entry : analysisModel.getDynamicObjectCollection(KEY_DIMENSION_ENTRY)) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            ImportSystemSourceTypeEnum source = getExternalSystemSource(dimension);
            if (source != null && (systemSource == null || systemSource == source)) {
                systemSource = source;
                dimensionIds.add(dimension.getPkValue());
            }
        }
        List<Object> measureIds = new ArrayList<>(8);
        for (DynamicObject entry : analysisModel.getDynamicObjectCollection(KEY_MEASURE_ENTRY)) {
            DynamicObject measure = entry.getDynamicObject("measure");
            ImportSystemSourceTypeEnum source = getExternalSystemSource(measure);
            if (source != null && (systemSource == null || systemSource == source)) {
                systemSource = source;
                measureIds.add(measure.getPkValue());
            }
        }
        // No external dimension or measure means null.
        if (systemSource == null) {
            return null;
        }
        // Dimension mappings are tried first, and measure mappings only when the dimensions gave
        // none. The source model id comes from the first mapping's immodel field, or is 0 when
        // neither yields a mapping.
        DynamicObjectCollection mappings = dimensionIds.isEmpty() ? null
                : FAFDimensionHelper.queryDimensionMappingByDimensionIds(dimensionIds, systemSource);
        if ((mappings == null || mappings.isEmpty()) && !measureIds.isEmpty()) {
            mappings = FAFMeasureHelper.queryMeasureMappingByMeasureIds(measureIds, systemSource);
        }
        long importModelId = mappings == null || mappings.isEmpty() ? 0L : mappings.get(0).getLong("immodel");
        return new Tuple<>(systemSource, importModelId);
    }

    /**
     * 维度/度量的外部引入来源，新增和辅助资料引入的不算
     */
    private static ImportSystemSourceTypeEnum getExternalSystemSource(DynamicObject dimensionOrMeasure) {
        // Only the EPM and BCM codes count; a null object or any other code returns null.
        if (dimensionOrMeasure == null) {
            return null;
        }
        String systemSource = dimensionOrMeasure.getString("systemsource");
        if (ImportSystemSourceTypeEnum.EPM.getCode().equals(systemSource)) {
            return ImportSystemSourceTypeEnum.EPM;
        }
        if (ImportSystemSourceTypeEnum.BCM.getCode().equals(systemSource)) {
            return ImportSystemSourceTypeEnum.BCM;
        }
        return null;
    }

    /**
     * Collects each entry's referenced base data in entry order, skipping entries where it is
     * null; a null model gives an empty array.
     */
    private static DynamicObject[] getEntryBaseData(DynamicObject analysisModel, String entryKey, String baseDataKey) {
        if (analysisModel == null) {
            return new DynamicObject[0];
        }
        DynamicObjectCollection entries = analysisModel.getDynamicObjectCollection(entryKey);
        List<DynamicObject> result = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            DynamicObject baseData = entry.getDynamicObject(baseDataKey);
            if (baseData != null) {
                result.add(baseData);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }
}
