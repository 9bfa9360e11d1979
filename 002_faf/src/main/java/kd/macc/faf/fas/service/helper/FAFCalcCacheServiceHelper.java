/*
 * Caches computed index results in the shared pa_fas_region distributed cache so that repeated
 * requests can skip recalculation. Entries are keyed by request source, primary key and parameter
 * key. Each entry is a Base64-serialized map that expires at the next local midnight. Results are
 * cached only when the calc-cache parameter is on, the request source is not service, and no
 * parameter filters apply. Clearing an entry also drops the Algo cached data set whose id is
 * stored in the map under cacheId.
 */
package kd.macc.faf.fas.service.helper;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.common.FAFSystemParamHelper;
import kd.macc.faf.fas.index.model.FAFIndex;

public class FAFCalcCacheServiceHelper {
    protected static final Log logger = LogFactory.getLog(FAFCalcCacheServiceHelper.class);
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("pa_fas_region");

    /**
     * The three parts are joined without separators, so clearCache(FAFIndex) rebuilds the same
     * keys by hand for the qing and test sources.
     */
    public static String getCacheKey(FAFIndex fasIndex) {
        return fasIndex.getRequestSource() + fasIndex.getPkValue() + fasIndex.getParamsKey();
    }

    public static boolean isCacheCalc(FAFIndex fasIndex) {
        return FAFSystemParamHelper.useCalcCache()
                && !"service".equals(fasIndex.getRequestSource())
                && fasIndex.getParamsQFilters().size() == 0;
    }

    /**
     * Returns the milliseconds left until the next local midnight; for example, at 23:30:00 this
     * is 1,800,000. The value is always under one day (86,400,000), so the int cast cannot
     * overflow.
     */
    public static int todayRemainMillis() {
        // 获取当前时间
        LocalDateTime now = LocalDateTime.now();
        // 计算今天晚上12点的时间
        LocalDateTime tomorrow = now.plusDays(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
        // 计算时间差
        long millis = Duration.between(now, tomorrow).toMillis();
        return (int) millis;
    }

    public static Map<String, Object> loadCache(FAFIndex fasIndex) {
        String key = getCacheKey(fasIndex);
        String result = (String) cache.get(key);
        // A missing or empty entry yields null rather than an empty map.
        if (StringUtils.isNotEmpty(result)) {
            return (Map<String, Object>) SerializationUtils.deSerializeFromBase64(result);
        }
        return null;
    }

    public static void saveCache(FAFIndex fasIndex, Map<String, Object> result) {
        cache.put(getCacheKey(fasIndex), SerializationUtils.serializeToBase64(result), todayRemainMillis(), TimeUnit.MILLISECONDS);
    }

    public static void clearCache(FAFIndex fasIndex) {
        // 清除 qing 与 test 两种请求来源下的缓存
        clearCache("qing" + fasIndex.getPkValue() + fasIndex.getParamsKey());
        clearCache("test" + fasIndex.getPkValue() + fasIndex.getParamsKey());
    }

    public static void clearCache(String cacheKey) {
        // 查询缓存的值
        String result = (String) cache.get(cacheKey);
        if (StringUtils.isNotEmpty(result)) {
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(result);
            // The cache entry is removed first, then the Algo data set named by the cacheId stored
            // in that entry.
            cache.remove(cacheKey);
            Algo.removeCacheDataSet(String.valueOf(map.get("cacheId")));
        }
    }

}
