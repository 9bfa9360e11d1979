/*
 * Declares a service contract for period control: opening and closing by control record id,
 * checking periods for scheme, period and org ids, and creating open or close control records one
 * at a time or in batches.
 */
package kd.macc.faf.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.mservice.result.ServiceResult;

public interface PeriodCtrlService {

    ServiceResult<Boolean> openPeriod(long periodCtrlRecordId);
    
    ServiceResult<Boolean> closePeriod(long periodCtrlRecordId);
    
    ServiceResult<Boolean> checkSingle(long schemeId, long openedDimensionId, long triggerDataValue);
    
    ServiceResult<Object> batchCheckPeriod(long schemeId, List<Long> periodIds, List<Long> orgIds);
    
    /**
     * Takes its pairs as a list of Long-to-Long maps instead of the two separate id lists that
     * batchCheckPeriod takes.
     */
    ServiceResult<Object> batchCheckPeriodByPair(long schemeId, List<Map<Long, Long>> pairs);
    
    ServiceResult<Object> createCtrlRecord(long modelId, long dimensionMemberId, long periodId, long orgId, String ctrlType);
    
    // 根据维度成员值，创建关账或开账记录
    ServiceResult<Object[]> batchCreateCtrlRecord(long modelId, long dimensionMemberId, List<Long> periodIds, List<Long> orgIds, String ctrlType);
    
    /**
     * This overload takes its tuples as Long-to-Long maps in place of separate period and org id
     * lists.
     */
    ServiceResult<Object[]> batchCreateCtrlRecord(long modelId, long ctrlDimensionId, List<Map<Long, Long>> tuples, String ctrlTypeStr);
}
