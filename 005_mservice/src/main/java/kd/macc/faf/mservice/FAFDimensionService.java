/*
 * Declares a service contract, with every result wrapped in a ServiceResult, for looking up period
 * value ids by date within a model or dimension, and for mapping period value ids to other period
 * ids, singly or in batches.
 */
package kd.macc.faf.mservice;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.mservice.result.ServiceResult;

public interface FAFDimensionService {
    ServiceResult<Long> queryPeriodValueId(Long modelId, Date day); 
    ServiceResult<Long> queryPeriodValueIdByDimensionId(Date day, Long dimensionId);
    ServiceResult<Long> queryLastPeriod(Long modelId, Long periodValueId);
    ServiceResult<Long> queryLastYearPeriod(Long modelId, Long periodValueId);
    /**
     * The batch date lookup keys its result map by each requested Date.
     */
    ServiceResult<Map<Date,Long>> queryPeriodIdMapByDimensionId(Long modelId, List<Date> dates);
    ServiceResult<Map<Long, Long>> queryLastPeriodMap(Long modelId, List<Long> periodValueIds);
    ServiceResult<Map<Long, Long>> queryLastYearPeriodMap(Long modelId, List<Long> periodValueIds);
}
