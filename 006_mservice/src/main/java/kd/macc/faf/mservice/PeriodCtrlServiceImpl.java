/*
 * Exposes period control operations (open, close, single and batch checks, and control record
 * creation) by passing each call to PeriodServiceHelper and wrapping its return value in a
 * ServiceResult. Every result is built with the SUCCESS code before the helper runs, so the
 * outcome of a check is carried only in the data field, and exceptions from the helper propagate
 * unwrapped.
 */
package kd.macc.faf.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.mservice.result.ServiceResult;
import kd.bos.service.ResultCodeEnum;
import kd.macc.faf.service.PeriodServiceHelper;

public class PeriodCtrlServiceImpl implements PeriodCtrlService {

    @Override
    public ServiceResult<Boolean> openPeriod(long pkid) {
        // SUCCESS here means only that the call finished; whether the period actually opened is
        // the Boolean set as data.
        ServiceResult<Boolean> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
        result.setData(PeriodServiceHelper.openPeriod(pkid));
        return result;
    }

    @Override
    public ServiceResult<Boolean> closePeriod(long pkid) {
        ServiceResult<Boolean> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
        result.setData(PeriodServiceHelper.closePeriod(pkid));
        return result;
    }

    /**
     * 期间校验 - 单个
     */
    @Override
    public ServiceResult<Boolean> checkSingle(long analysisModelId, long orgId, long periodId) {
        ServiceResult<Boolean> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
        // A false data value means the check failed, even though the result code is still SUCCESS.
        result.setData(PeriodServiceHelper.checkSingle(analysisModelId, orgId, periodId));
        return result;
    }

    /**
     * 批量期间校验
     */
    @Override
    public ServiceResult<Object> batchCheckPeriod(long analysisModelId, List<Long> orgIds, List<Long> periodIds) {
        ServiceResult<Object> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
        // False is passed as the helper's final flag; the sync-data service calls a different
        // helper method, checkPeriodOrgList, with true.
        result.setData(PeriodServiceHelper.batchCheckPeriod(analysisModelId, orgIds, periodIds, false));
        return result;
    }

    /**
     * 批量组织期间校验
     */
    @Override
    public ServiceResult<Object> batchCheckPeriodByPair(long analysisModelId, List<Map<Long, Long>> listPair) {
        ServiceResult<Object> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
        // Each map in listPair is passed to the helper unchanged, with the same false flag as
        // batchCheckPeriod.
        result.setData(PeriodServiceHelper.batchCheckPeriodByPair(analysisModelId, listPair, false));
        return result;
    }

    /**
     * 创建期间控制记录
     */
    @Override
    public ServiceResult<Object> createCtrlRecord(long analysisSystemId, long analysisModelId, long orgId, long periodId, String periodFormId) {
        ServiceResult<Object> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
        result.setData(PeriodServiceHelper.createCtrlRecord(analysisSystemId, analysisModelId, orgId, periodId, periodFormId));
        return result;
    }

    /**
     * Two overloads exist: this one takes org/period pairs as maps, and the next one takes
     * separate org and period id lists, the form the sync-data service uses.
     */
    @Override
    public ServiceResult<Object[]> batchCreateCtrlRecord(long analysisSystemId, long analysisModelId, List<Map<Long, Long>> list, String periodFormId) {
        ServiceResult<Object[]> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
        result.setData(PeriodServiceHelper.batchCreateCtrlRecord(analysisSystemId, analysisModelId, list, periodFormId));
        return result;
    }

    @Override
    public ServiceResult<Object[]> batchCreateCtrlRecord(long analysisSystemId, long analysisModelId, List<Long> orgIds, List<Long> periodIds, String periodFormId) {
        ServiceResult<Object[]> result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
        result.setData(PeriodServiceHelper.batchCreateCtrlRecord(analysisSystemId, analysisModelId, orgIds, periodIds, periodFormId));
        return result;
    }

}
