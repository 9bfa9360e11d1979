/*
 * Splits a calculation over a set of organisations and periods into one query per organisation.
 * splitFilter first adds each period's predecessor to the period list when both share the same id
 * prefix window. It then runs a distinct org/period query over actual-situation rows to find which
 * combinations hold data, and queues one filter array per organisation covering just its periods.
 * Consumers drain that queue through the inherited iterator methods.
 */
package kd.macc.faf.rdb;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.FAFSituationTypeEnum;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.model.impl.FAFDimensionModel;

public class RdbComplementIterator extends RdbSQLAbstractCalculateIterator {

    private FAFDimensionModel orgDim;
    private FAFDimensionModel periodDim;
    private Map<Long, Long> curToPrePeriodMap;
    private Set<Long> orgIdSet;
    private String periodBaseEntity;

    /**
     * SQL预处理
     *
     * @param routeKey
     * @param entityName
     * @param selectFields
     */
    public RdbComplementIterator(String routeKey, String entityName, String selectFields, FAFDimensionModel orgDim, FAFDimensionModel periodDim, Map<Long, Long> curToPrePeriodMap, Set<Long> orgIdSet, String periodBaseEntity) {
        super(routeKey, entityName, selectFields);
        this.orgDim = orgDim;
        this.periodDim = periodDim;
        this.curToPrePeriodMap = curToPrePeriodMap;
        this.orgIdSet = orgIdSet;
        this.periodBaseEntity = periodBaseEntity;
    }

    @Override
    public void splitFilter() {
        String orgField = orgDim.getNumber();
        QFilter orgFilter = new QFilter(orgField, "in", orgIdSet);
        // Sized for up to two ids per map entry: the current period and possibly its predecessor.
        Set<Long> periodIds = new HashSet<>(curToPrePeriodMap.size() * 2);
        // 当前期间, 当前期间对应的上一期间
        curToPrePeriodMap.forEach((k, v) -> {
            periodIds.add(k);
            if (v != null) {
                // Unless the base entity is bd_period, characters 0 to 4 of each id's decimal form
                // are compared.
                int start = 0;
                int end = 4;
                if ("bd_period".equals(periodBaseEntity)) {
                    Long periodTypeId = periodDim.getPeriodType();
                    if (periodTypeId == null) {
                        throw new KDBizException("period type is null");
                    }
                    String periodTypeIdStr = String.valueOf(periodTypeId);
                    // For bd_period the window is shifted right by the length of the period type
                    // id; with type id 12 it covers characters 2 to 6. A null period type aborts
                    // the split, and an id shorter than the window end makes substring throw
                    // StringIndexOutOfBoundsException.
                    start = periodTypeIdStr.length();
                    end = periodTypeIdStr.length() + end;
                }
                // 当前期间的年份部分
                String kStr = String.valueOf(k);
                String kYearStr = kStr.substring(start, end);
                // 上一期间的年份部分
                String vStr = String.valueOf(v);
                String vYearStr = vStr.substring(start, end);
                // 如果当前期间和上一期间在同一年, 则合计放进去
                if (kYearStr.equals(vYearStr)) {
                    // With the default window, k=20240200 and v=20240100 share "2024", so v is
                    // added; k=20240100 and v=20231200 differ ("2024" vs "2023"), so v is left
                    // out.
                    periodIds.add(v);
                }
            }
        });
        String periodField = periodDim.getNumber();
        QFilter periodFilter = new QFilter(periodField, "in", periodIds);
        // Only ACTUAL rows are probed, and this same filter is carried into every queued array.
        QFilter notSituationFilter = new QFilter("situationtype", "=", FAFSituationTypeEnum.ACTUAL.getCode());
        // org id -> set<period id>
        Map<Long, Set<Long>> orgToPeriodMap = new HashMap<>(10);
        // The fixFilter(true) clause narrows only this probe query; it is not repeated in the
        // queued filters.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "fixDimStatistic",
                entityNumber,
                orgField + "," + periodField,
                new QFilter[]{orgFilter, periodFilter, notSituationFilter, FAFTableDataHelper.fixFilter(true)},
                null)) {
            // distinct collapses repeated org/period pairs; the distinct set is closed explicitly
            // because only the outer set is managed by the try block.
            DataSet distinctDataSet = dataSet.distinct();
            for (Row row : distinctDataSet) {
                Long periodId = row.getLong(periodField);
                Long orgId = row.getLong(orgField);
                // An organisation with no matching rows never gets an entry, so no query is queued
                // for it.
                Set<Long> idSet = orgToPeriodMap.computeIfAbsent(orgId, k -> new HashSet<>(12));
                idSet.add(periodId);
            }
            distinctDataSet.close();
        }
        // 按组织分组, 给一个组织分配一个任务, 这样所有期间数据都在同一个任务中处理
        orgToPeriodMap.forEach((k, v) -> {
            // Each array holds the exact org, only the periods found for that org, and the
            // actual-situation filter.
            QFilter[] filters = {
                    new QFilter(orgField, "=", k),
                    new QFilter(periodField, "in", v),
                    notSituationFilter,
            };
            splitFilterList.add(filters);
        });
        // 切分sql任务完成
        end.set(true);
    }
}
