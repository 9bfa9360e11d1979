/*
 * Resolves period ids for the period dimension of an analysis index or dimension. It finds the
 * period containing a given date, and maps period ids to their previous period (qoq) or to the
 * same period a year earlier (yoy). Date lookups branch on the dimension's source number. For
 * bd_period they match begindate/enddate, the period type from the dimension's group.id and
 * non-adjustment periods. For pa_analysisperiod they match startdate/enddate, non-adjustment
 * periods and the calendar month. Comparison lookups build a link map through FAFComparisonDTO and
 * search or invert it. Each method returns an ERROR ServiceResult with "parameter error" for null
 * or empty input, and logs any exception before returning ERROR with "invoke error: " plus the
 * message.
 */
package kd.macc.faf.mservice;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ResultCodeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.macc.faf.fas.dto.FAFComparisonDTO;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.index.FAFIndexDynamicObject;

public class FAFDimensionServiceImpl implements FAFDimensionService {

    private static Log logger = LogFactory.getLog(FAFDimensionServiceImpl.class);

    /**
     * 基础期间
     */
    private static final String BD_PERIOD = "bd_period";

    /**
     * 分析期间
     */
    private static final String PA_ANALYSISPERIOD = "pa_analysisperiod";

    private static final String PARAMETER_ERROR = "parameter error";

    private static final String YEAR = "year";

    private static final String MONTH = "month";

    private static final String KEY_ID = "id";

    /**
     * The dimension source's number decides which period form is searched: bd_period or
     * pa_analysisperiod.
     */
    private static final String DIMENSIONSOURCE_NUMBER = "dimensionsource.number";

    /**
     * 根据取数日期获取某个取数模型对应的期间值id
     */
    @Override
    public ServiceResult<Long> queryPeriodValueId(Long fasIndexId, Date date) {

        ServiceResult<Long> result = null;

        // If the source is neither period form, no branch runs and null is returned instead of a
        // ServiceResult.
        if (fasIndexId != null && date != null) {

            try {

                FAFIndexDynamicObject indexDynamicObject = FAFIndexDynamicObject.create(fasIndexId);

                DynamicObject dim = indexDynamicObject.getRoot().getDimensionPeriod();
                if(BD_PERIOD.equals(dim.getString(DIMENSIONSOURCE_NUMBER))){

                    QFilter qFilter = new QFilter("begindate", "<=", date);
                    qFilter.and(new QFilter("enddate", ">=", date));
                    // The period type comes from the dimension's group, so only periods of that
                    // type's calendar can match the date.
                    qFilter.and(new QFilter("periodtype", "=", dim.get("group.id")));
                    qFilter.and(new QFilter("isadjustperiod", "=", '0'));
                    DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(BD_PERIOD, qFilter.toArray());
                    result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
                    result.setData(period.getLong("id"));

                }else if (PA_ANALYSISPERIOD.equals(dim.getString(DIMENSIONSOURCE_NUMBER))) {

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);

                    // Calendar.MONTH counts from zero, so one is added; a date in March gives
                    // month 3.
                    int month = cal.get(Calendar.MONTH) + 1;

                    QFilter qFilter = new QFilter("startdate", "<=", date);
                    qFilter.and(new QFilter("enddate", ">=", date));
                    qFilter.and(new QFilter("isadjust", "=", '0'));
                    // Along with the date range, the month must match, so a period covering the
                    // date but marked with a different month is not returned.
                    qFilter.and(new QFilter("month", "=", month));

                    DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(PA_ANALYSISPERIOD, qFilter.toArray());

                    result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
                    result.setData(period.getLong("id"));
                }

            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                result = new ServiceResult<>(ResultCodeEnum.ERROR);
                result.setMessage("invoke error: " + e.getMessage());
            }
        } else {
            result = new ServiceResult<>(ResultCodeEnum.ERROR);
            result.setMessage(PARAMETER_ERROR);
        }

        return result;
    }

    @Override
    public ServiceResult<Long> queryPeriodValueIdByDimensionId(Date date, Long dimensionId) {

        ServiceResult<Long> result = null;

        if (dimensionId != null && date != null) {
            try {

                DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");
                if (BD_PERIOD.equals(dim.getString(DIMENSIONSOURCE_NUMBER))) {

                    QFilter qFilter = new QFilter("begindate", "<=", date);
                    qFilter.and(new QFilter("enddate", ">=", date));
                    qFilter.and(new QFilter("periodtype", "=", dim.get("group.id")));
                    qFilter.and(new QFilter("isadjustperiod", "=", '0'));
                    DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(BD_PERIOD, qFilter.toArray());
                    result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
                    result.setData(period.getLong(KEY_ID));

                } else if (PA_ANALYSISPERIOD.equals(dim.getString(DIMENSIONSOURCE_NUMBER))) {

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);

                    int month = cal.get(Calendar.MONTH) + 1;

                    QFilter qFilter = new QFilter("startdate", "<=", date);
                    qFilter.and(new QFilter("enddate", ">=", date));
                    qFilter.and(new QFilter("isadjust", "=", '0'));
                    qFilter.and(new QFilter(MONTH, "=", month));

                    DynamicObject period = BusinessDataServiceHelper.loadSingleFromCache(PA_ANALYSISPERIOD, qFilter.toArray());

                    result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
                    result.setData(period.getLong(KEY_ID));
                }

            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                result = new ServiceResult<>(ResultCodeEnum.ERROR);
                result.setMessage("invoke error: " + e.getMessage());
            }
        } else {
            result = new ServiceResult<>(ResultCodeEnum.ERROR);
            result.setMessage(PARAMETER_ERROR);
        }

        return result;
    }

    @Override
    public ServiceResult<Long> queryLastPeriod(Long dimensionId, Long periodId) {

        ServiceResult<Long> result = null;

        if (dimensionId != null && periodId != null) {
            try {
                DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");
                FAFComparisonDTO dto = FAFComparisonDTO.quickCreate(FAFComparisonEnum.C_03.getCode());
                Map<Long, Long> valueMap = dto.loadLinkMap(dim, new Object[]{periodId}).get("qoq");
                AtomicReference<Long> rsultValue = new AtomicReference<>();
                // The whole map is scanned. If several keys link to periodId, the last one visited
                // wins; if none do, the result is SUCCESS with null data.
                valueMap.forEach((k, v) -> {
                    if (v.equals(periodId)) {
                        rsultValue.set(k);
                    }
                });
                result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
                result.setData(rsultValue.get());
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                result = new ServiceResult<>(ResultCodeEnum.ERROR);
                result.setMessage("invoke error: " + e.getMessage());
            }
        } else {
            result = new ServiceResult<>(ResultCodeEnum.ERROR);
            result.setMessage(PARAMETER_ERROR);
        }

        return result;
    }

    @Override
    public ServiceResult<Long> queryLastYearPeriod(Long dimensionId, Long periodId) {

        ServiceResult<Long> result = null;

        if (dimensionId != null && periodId != null) {
            try {
                DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");
                FAFComparisonDTO dto = FAFComparisonDTO.quickCreate(FAFComparisonEnum.C_01.getCode());
                Map<Long, Long> valueMap = dto.loadLinkMap(dim, new Object[]{periodId}).get("yoy");
                AtomicReference<Long> rsultValue = new AtomicReference<>();
                valueMap.forEach((k, v) -> {
                    if (v.equals(periodId)) {
                        rsultValue.set(k);
                    }
                });
                result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
                result.setData(rsultValue.get());
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                result = new ServiceResult<>(ResultCodeEnum.ERROR);
                result.setMessage("invoke error: " + e.getMessage());
            }
        } else {
            result = new ServiceResult<>(ResultCodeEnum.ERROR);
            result.setMessage(PARAMETER_ERROR);
        }

        return result;
    }

    @Override
    public ServiceResult<Map<Date, Long>> queryPeriodIdMapByDimensionId(Long dimensionId, List<Date> dates) {

        ServiceResult<Map<Date, Long>> result = null;
        if (dimensionId != null && dates != null && !dates.isEmpty()) {
            try {
                // 最后返回的期间映射关系-key:日期,value：期间id
                Map<Date, Long> resultMap = new HashMap<>(dates.size());
                DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");
                if (BD_PERIOD.equals(dim.getString(DIMENSIONSOURCE_NUMBER))) {
                    QFilter qFilter = new QFilter("periodtype", "=", dim.get("group.id"));
                    // 过滤调整期间
                    qFilter.and(new QFilter("isadjustperiod", "=", '0'));
                    Map<Object, DynamicObject> dynamicObjectMap =
                        BusinessDataServiceHelper.loadFromCache(BD_PERIOD, qFilter.toArray());
                    // Every date is checked against every period. If several periods contain a
                    // date, the last one visited overwrites the others. Dates with no match are
                    // left out of the map instead of being mapped to null.
                    for (Date date : dates) {
                        for (DynamicObject period : dynamicObjectMap.values()) {
                            Date begindate = period.getDate("begindate");
                            Date enddate = period.getDate("enddate");
                            // Periods missing either bound are ignored rather than treated as
                            // open-ended.
                            if (begindate == null || enddate == null) {
                                continue;
                            }
                            if (begindate.getTime() <= date.getTime() && date.getTime() <= enddate.getTime()) {
                                resultMap.put(date, period.getLong(KEY_ID));
                            }
                        }
                    }
                    result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
                } else if (PA_ANALYSISPERIOD.equals(dim.getString(DIMENSIONSOURCE_NUMBER))) {
                    // Unlike the bd_period branch, no period-type filter is applied here; only
                    // adjustment periods are excluded.
                    QFilter qFilter = new QFilter("isadjust", "=", '0');
                    Map<Object, DynamicObject> dynamicObjectMap =
                        BusinessDataServiceHelper.loadFromCache(PA_ANALYSISPERIOD, qFilter.toArray());
                    for (Date date : dates) {
                        // 取日期的月份
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        int month = cal.get(Calendar.MONTH) + 1;
                        for (DynamicObject period : dynamicObjectMap.values()) {
                            Date begindate = period.getDate("startdate");
                            Date enddate = period.getDate("enddate");
                            int monthDate = period.getInt(MONTH);
                            // Month 0 marks an analysis period that cannot be matched, so it is
                            // skipped along with periods missing a date bound.
                            if (begindate == null || enddate == null || monthDate == 0) {
                                continue;
                            }
                            if (month == monthDate && begindate.getTime() <= date.getTime()
                                && date.getTime() <= enddate.getTime()) {
                                resultMap.put(date, period.getLong(KEY_ID));
                            }
                        }
                    }
                    result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
                }
                // result is still null when the source is neither period form. In that case the
                // map is not attached and null is returned.
                if (result != null) {
                    result.setData(resultMap);
                }
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                result = new ServiceResult<>(ResultCodeEnum.ERROR);
                result.setMessage("invoke error: " + e.getMessage());
            }
        } else {
            result = new ServiceResult<>(ResultCodeEnum.ERROR);
            result.setMessage(PARAMETER_ERROR);
        }
        return result;
    }

    @Override
    public ServiceResult<Map<Long, Long>> queryLastPeriodMap(Long dimensionId, List<Long> periodIds) {

        ServiceResult<Map<Long, Long>> result = null;

        if (dimensionId != null && periodIds != null && !periodIds.isEmpty()) {
            try {
                // 最后返回的期间映射关系-key:期间id,value：上一期id
                Map<Long, Long> resultMap = new HashMap<>(periodIds.size());
                DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");
                FAFComparisonDTO dto = FAFComparisonDTO.quickCreate(FAFComparisonEnum.C_03.getCode());
                Map<Long, Long> valueMap = dto.loadLinkMap(dim, periodIds.toArray()).get("qoq");
                valueMap.forEach((k, v) -> {
                    // If two linked ids point at the same requested period, the later entry
                    // replaces the earlier one. Requested ids with no link are absent from the
                    // result.
                    resultMap.put(v,k);
                });
                result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
                result.setData(resultMap);
                return result;

            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                result = new ServiceResult<>(ResultCodeEnum.ERROR);
                result.setMessage("invoke error: " + e.getMessage());
            }
        } else {
            result = new ServiceResult<>(ResultCodeEnum.ERROR);
            result.setMessage(PARAMETER_ERROR);
        }

        return result;
    }

    @Override
    public ServiceResult<Map<Long, Long>> queryLastYearPeriodMap(Long dimensionId, List<Long> periodIds) {

        ServiceResult<Map<Long, Long>> result = null;

        if (dimensionId != null && periodIds != null && !periodIds.isEmpty()) {
            try {
                // 最后返回的期间映射关系-key:期间id,value：上一年的同期id
                Map<Long, Long> resultMap = new HashMap<>(periodIds.size());
                DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");
                FAFComparisonDTO dto = FAFComparisonDTO.quickCreate(FAFComparisonEnum.C_01.getCode());
                Map<Long, Long> valueMap = dto.loadLinkMap(dim, periodIds.toArray()).get("yoy");
                // Flipping the map keeps only one linked id per requested period; the last entry
                // visited wins.
                valueMap.forEach((k, v) -> {
                    resultMap.put(v,k);
                });
                result = new ServiceResult<>(ResultCodeEnum.SUCCESS);
                result.setData(resultMap);
            } catch (Exception e) {
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                result = new ServiceResult<>(ResultCodeEnum.ERROR);
                result.setMessage("invoke error: " + e.getMessage());
            }
        } else {
            result = new ServiceResult<>(ResultCodeEnum.ERROR);
            result.setMessage(PARAMETER_ERROR);
        }

        return result;
    }

}
