/*
 * Exposes index calculation services: dimension lookup for an index after a permission check,
 * submission of comparison and mix calculations to the shared ICalculateService, and paged reads
 * of cached result rows. Successful maps are marked with code "success", and failures always reach
 * the caller as KDBizException, either rethrown or wrapped with the original message.
 */
package kd.macc.faf.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.Row;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.ICalculateService;
import kd.macc.faf.fas.service.factory.FAFIndexServiceFactory;

public class FAFIndexCalculateServiceImpl implements FAFIndexCalculateService {
    private static final Log logger = LogFactory.getLog(FAFIndexCalculateServiceImpl.class);

    /**
     * Taken once from the factory when each instance is built and reused for every commit call.
     */
    private final ICalculateService service = FAFIndexServiceFactory.getCalculateService();

    @Override
    public Map<String, Object> querySelectableGroupDimensions(Long pkValue, Long useOrgId) {
        Map<String, Object> map = new HashMap<>(3);
        FAFIndexDynamicObject object = FAFIndexDynamicObject.create(pkValue);
        // The permission check runs before the root index is read, so a failing check stops the
        // method before any dimensions are returned. The single-argument overload passes null as
        // the org.
        object.checkPerm(useOrgId);
        FAFIndex root = object.getRoot();
        map.put("code", "success");
        map.put("alldimenisons", root.getDimensions());
        map.put("necessityOrg", root.getDimensionOrg());
        map.put("necessityPeriod", root.getDimensionPeriod());
        return map;
    }

    @Override
    public Map<String, Object> querySelectableGroupDimensions(Long pkValue) {
        return this.querySelectableGroupDimensions(pkValue, null);
    }

    @Override
    public Map<String, Object> commitComparisonCalculate(Long pkValue, Long useOrgId, Map<Long, Object[]> params, Map<String, Object> comparison) {
        try {
            // KDBizException is rethrown as is, so business messages reach the caller unchanged;
            // any other exception is logged and wrapped under error code pa.fas.service.
            Map<String, Object> map = service.commit(pkValue, useOrgId, params, comparison);
            map.put("code", "success");
            return map;
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error("pa.fas.service", e);
            throw new KDBizException(new ErrorCode("pa.fas.service", e.getMessage()));
        }
    }

    @Override
    public Map<String, Object> commitComparisonCalculate(Long pkValue, Map<Long, Object[]> params, Map<String, Object> comparison) {
        return this.commitComparisonCalculate(pkValue, null, params, comparison);
    }

    @Override
    public Map<String, Object> commitMix(Long pkValue, Map<String, Object> mixParams) {
        try {
            // A null org is always passed here. Unlike commitComparisonCalculate, every exception,
            // KDBizException included, is logged and rewrapped under the pa.fas.service.commintMix
            // code.
            Map<String, Object> map = service.commitMix(pkValue, null, mixParams);
            map.put("code", "success");
            return map;
        } catch (Exception e) {
            logger.error("pa.fas.service", e);
            throw new KDBizException(new ErrorCode("pa.fas.service.commintMix", e.getMessage()));
        }
    }

    @Override
    public List<Row> getCalculateResult(String cacheId, int begin, int length) {
        try {
            // Returns length rows starting at offset begin from the cached data set with the given
            // id. Failures other than KDBizException are wrapped without being logged.
            CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
            return cacheDataSet.getList(begin, length);
        } catch (KDBizException e) {
            throw e;
        } catch (Exception ex) {
            throw new KDBizException(new ErrorCode("pa.fas.service", ex.getMessage()));
        }
    }
}
