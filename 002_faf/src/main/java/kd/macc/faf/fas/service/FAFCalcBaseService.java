/*
 * Provides the shared flow for index calculation services, with subclasses supplying only execute.
 * The commit and commitMix entry points load the pa_fasindex record from cache, check it, and turn
 * it into a configured FAFIndex. That index goes to commit(fasIndex, timeout), which times the run
 * and routes it through excuteFromCache. Cache-eligible indexes reuse a stored result or compute
 * and store one; others have any stored result cleared and are computed fresh. The protected
 * helpers give subclasses a default grouping column, the result map shape, a date-column check and
 * id-to-name lookups for dimension values.
 */
package kd.macc.faf.fas.service;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.AlgoException;
import kd.bos.algo.CacheHint;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.fas.FAFIndexBusinessHelper;
import kd.macc.faf.fas.dto.FAFComparisonDTO;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.IProcess;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.helper.FAFCalcCacheServiceHelper;

public abstract class FAFCalcBaseService implements ICalculateService {

    protected static final Log logger = LogFactory.getLog(FAFCalcBaseService.class);
    /**
     * Single grouping column used by getGrouper when a process declares no grouper of its own.
     */
    protected static final String _link = "_link";

    /**
     * Subclass computation; excuteFromCache calls it only on a cache miss or for non-cache
     * indexes, and on a miss the returned map is saved to the cache as is.
     */
    protected abstract Map<String, Object> execute(FAFIndex fasIndex, int timeout);

    @Override
    public Map<String, Object> commit(Long pkValue, Long useOrgId, Map<Long, Object[]> params, Map<String, Object> comparison) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("pa_fasindex");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkValue, dataEntityType);
        FAFIndexDynamicObject fObject = FAFIndexDynamicObject.create(dynamicObject);
        // Both checks run before calculate, so calculation is reached only after they return.
        fObject.checkEnable();
        fObject.checkPerm(useOrgId);
        FAFIndex fasIndex = fObject.calculate(params, comparison);
        fasIndex.setRequestSource("service");
        fasIndex.setIncludeProcess(false);
        fasIndex.setMicroservice(true);
        // Goes through commit(fasIndex), so the default timeout of 600 applies; the comparison map
        // from the built index is then added to whatever result came back, cached or fresh.
        Map<String, Object> commit = commit(fasIndex);
        commit.put("comparisonMap", FAFUtils.convert(fasIndex.getLinkMap()));
        return commit;
    }

    @Override
    public Map<String, Object> commitMix(Long pkValue, Long useOrgId, Map<String, Object> mixParams) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("pa_fasindex");
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(pkValue, dataEntityType);
        FAFIndexDynamicObject fObject = FAFIndexDynamicObject.create(dynamicObject);
        fObject.checkEnable();
        fObject.checkPerm(useOrgId);
        // The comparison type is parsed from the same mixParams map that supplies the dimensions,
        // dates and filters.
        FAFIndex fasIndex = fObject.calculateMix(mixParams, FAFComparisonDTO.parseComparisonType(mixParams));
        fasIndex.setRequestSource("service");
        fasIndex.setIncludeProcess(false);
        fasIndex.setMicroservice(true);
        Map<String, Object> commit = commit(fasIndex);
        commit.put("comparisonMap", FAFUtils.convert(fasIndex.getLinkMap()));
        return commit;
    }

    @Override
    public Map<String, Object> commit(FAFIndex fasIndex) {
        return commit(fasIndex, 600);
    }

    @Override
    public Map<String, Object> commit(FAFIndex fasIndex, int timeout) {
        // Wall-clock timing spans the cache lookup as well as any execution, so a cache hit logs a
        // short duration.
        LocalDateTime startTime = LocalDateTime.now();
        logger.info("start: {} execute : {}", startTime, fasIndex.toString());
        Map<String, Object> result = excuteFromCache(fasIndex, timeout);
        LocalDateTime endTime = LocalDateTime.now();
        logger.info("end: {} 耗时(毫秒): {}", endTime, Duration.between(startTime, endTime).toMillis());
        return result;
    }

    /**
     * The cache-calc branch keeps results until the end of the day plus 10 minutes: with 2 hours
     * left, 7,200,000 + 600,000 = 7,800,000 ms; otherwise the timeout is a flat 600,000 ms.
     */
    protected CacheHint getCacheHint(FAFIndex fasIndex) {
        CacheHint cacheHint = CacheHint.getDefault();
        if (FAFCalcCacheServiceHelper.isCacheCalc(fasIndex)) {
            // 当天剩余时间之外再保留10分钟
            cacheHint.setTimeout(FAFCalcCacheServiceHelper.todayRemainMillis() + 10 * 60 * 1000, TimeUnit.MILLISECONDS);
        } else {
            cacheHint.setTimeout(10 * 60 * 1000, TimeUnit.MILLISECONDS);
        }
        return cacheHint;
    }

    private Map<String, Object> excuteFromCache(FAFIndex fasIndex, int timeout) {
        // A null from loadCache means a miss, and only then is execute run and its result saved.
        if (FAFCalcCacheServiceHelper.isCacheCalc(fasIndex)) {
            Map<String, Object> cache = FAFCalcCacheServiceHelper.loadCache(fasIndex);
            if (cache == null) {
                cache = execute(fasIndex, timeout);
                FAFCalcCacheServiceHelper.saveCache(fasIndex, cache);
            }
            return cache;
        } else {
            // For a non-cache index, any stored entry is cleared first, so a later cache load
            // cannot return an earlier result for it.
            FAFCalcCacheServiceHelper.clearCache(fasIndex);
            return execute(fasIndex, timeout);
        }
    }

    protected String[] getGrouper(IProcess process) {
        String[] grouper = process.grouper();
        // An empty grouper becomes {"_link"}, so callers always get at least one group key.
        if (grouper.length == 0) {
            grouper = new String[]{_link};
        }
        return grouper;
    }

    protected Map<String, Object> buildResult(FAFIndex fasIndex, RowMeta rowMeta, String cacheId) {
        // Insertion order is kept, so callers see rowMeta, cacheId and cacheKey in that order.
        LinkedHashMap<String, Object> result = new LinkedHashMap<>(2);
        result.put("rowMeta", rowMeta);
        result.put("cacheId", cacheId);
        result.put("cacheKey", FAFCalcCacheServiceHelper.getCacheKey(fasIndex));
        return result;
    }

    protected boolean containDateField(RowMeta rowMeta) {
        Field[] fields = rowMeta.getFields();
        for (Field field : fields) {
            // Returns on the first timestamp or date column; a row meta with no fields yields
            // false.
            if (field.getDataType().equals(DataType.TimestampType) || field.getDataType().equals(DataType.DateType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a map from dimension number to an id-to-name map, starting with enum dimensions and
     * then adding basedata names limited to ids present in dsResult; an entry for the same number
     * replaces the enum one. Missing or empty params give an empty map.
     */
    protected Map<String, Map<Object, String>> loadDimensionNames(DataSet dsResult, FAFIndex fasIndex) {
        try {
            Map<String, Map<Object, String>> result = new HashMap<>();
            Map<String, Object> mixParams = fasIndex.getMixParams();
            Map<Long, Object[]> params = FAFUtils.cast(mixParams.get("params"));
            if (params != null && params.size() > 0) {
                Object[] pkvalus = params.keySet().toArray();
                Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(pkvalus, EntityMetadataCache.getDataEntityType("pa_dimension"));

                // 只读取枚举类型维度
                Map<String, Map<Object, String>> enumDimMap = FAFIndexBusinessHelper.getEnumDimMap(dimensionMap);
                result.putAll(enumDimMap);
                // 读取基础资料名称

                Set<Map.Entry<Long, Object[]>> entries = params.entrySet();
                for (Map.Entry<Long, Object[]> entry : entries) {
                    DynamicObject dimension = dimensionMap.get(entry.getKey());
                    String basedata = FAFIndexBusinessHelper.getBasedataByDimension(dimension);
                    if (basedata != null) {
                        String number = dimension.getString("number");
                        // 只按结果集中出现的维度值查询名称
                        Set<Object> ids = load(dsResult, number);
                        QFilter qFilter = new QFilter("id", "in", ids);
                        try (DataSet dataSet = QueryServiceHelper.queryDataSet("FASAlgoxBaseService_loadnames", basedata, "id,name", qFilter.toArray(), null)) {
                            // Collectors.toMap throws on a repeated id or a null name; that
                            // exception reaches the generic catch and surfaces as the
                            // invalid-params error.
                            Map<Object, String> collect = StreamSupport
                                .stream(Spliterators.spliteratorUnknownSize(dataSet, Spliterator.ORDERED), false)
                                .collect(Collectors.toMap(row -> row.get("id"), row -> row.getString("name")));
                            result.put(dimension.getString("number"), collect);
                        }
                    }
                }
            }
            return result;
        } catch (KDException | NoSuchPropertyException ex) {
            throw ex;
        } catch (AlgoException ex) {
            logger.warn("index algo exception", ex);
            throw new KDBizException(new ErrorCode("algo exception", ex.getMessage()));
        } catch (Exception ex) {
            logger.warn("index invalid params 003", ex);
            throw new KDBizException(
                    new ErrorCode("invalid params", ResManager.loadKDString("加载维度名称属性发生错误。", "FAFCalcBaseService_0", "macc-faf-business",  new Object[0])));
        }
    }

    private Set<Object> load(DataSet dataSet, String number) {
        // Grouping is done on a copy so dsResult stays available to the caller, and grouping by
        // the one column yields its distinct values, read with get(0).
        try (DataSet ds = dataSet.copy().groupBy(new String[]{number}).finish()) {
            Set<Object> set = new HashSet<>();
            for (Row d : ds) {
                set.add(d.get(0));
                // 最多收集48000个不同的值
                if (set.size() > 48000) {
                    break;
                }
            }
            return set;
        }
    }

    /**
     * Same result shape as the dataset variant, but names are read without filtering by result
     * values, so each basedata contributes at most its first 48,000 rows and ids outside them get
     * no name.
     */
    protected Map<String, Map<Object, String>> loadDimensionNames(FAFIndex fasIndex) {
        try {
            Map<String, Map<Object, String>> result = new HashMap<>();
            Map<String, Object> mixParams = fasIndex.getMixParams();
            Map<Long, Object[]> params = FAFUtils.cast(mixParams.get("params"));
            if (params != null && params.size() > 0) {
                Object[] pkvalus = params.keySet().toArray();
                Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache(pkvalus, EntityMetadataCache.getDataEntityType("pa_dimension"));

                // 只读取枚举类型维度
                Map<String, Map<Object, String>> enumDimMap = FAFIndexBusinessHelper.getEnumDimMap(dimensionMap);
                result.putAll(enumDimMap);
                // 读取基础资料名称

                Set<Map.Entry<Long, Object[]>> entries = params.entrySet();
                for (Map.Entry<Long, Object[]> entry : entries) {
                    DynamicObject dimension = dimensionMap.get(entry.getKey());
                    String basedata = FAFIndexBusinessHelper.getBasedataByDimension(dimension);
                    // 每个基础资料最多读取48000行
                    if (basedata != null) {
                        // The null filter with a 48,000-row limit reads the basedata table
                        // unfiltered up to that cap.
                        try (DataSet dataSet = QueryServiceHelper.queryDataSet("FASAlgoxBaseService_loadnames", basedata, "id,name", null, null, 48000)) {
                            Map<Object, String> collect = StreamSupport.
                                stream(Spliterators.spliteratorUnknownSize(dataSet, Spliterator.ORDERED), false).
                                collect(Collectors.toMap(row -> row.get("id"), row -> row.getString("name")));
                            result.put(dimension.getString("number"), collect);
                        }
                    }
                }
            }
            return result;
        } catch (KDException | NoSuchPropertyException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.warn("index invalid params 004", ex);
            throw new KDBizException(
                    new ErrorCode("invalid params", ResManager.loadKDString("加载维度名称属性发生错误。", "FAFCalcBaseService_0", "macc-faf-business",  new Object[0])));
        }
    }
}
