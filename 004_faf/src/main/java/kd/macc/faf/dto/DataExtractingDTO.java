/*
 * Carries the organization and time scope of a data extraction run and turns it into query
 * filters. parseSyncDataParam reads a sync-parameter object: organizations become an id set,
 * PERIOD resolves one period id from the configured period base data, and DATE turns the chosen
 * range option into an inclusive start bound and an exclusive end bound. It also reads the
 * analysis model to record which dimension numbers act as organization and period. getOrgQFilter
 * and getPeriodQFilter build filters on field names the caller supplies.
 */
package kd.macc.faf.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DateRangeEnum;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.TimeTypeEnum;
import kd.macc.faf.helper.FAFAnalysisModelHelper;
import kd.macc.faf.util.DateUtil;

public class DataExtractingDTO implements Serializable{
    private static final long serialVersionUID = -5283703363117606552L;
    private Set<Long> orgIdSet;

    // 时间类型（DATE,PERIOD）
    private String timeType;

    // 日期期间：起始时间
    private Date startDate;
    // 日期期间：结束时间
    private Date endDate;

    // 期间类型基础资料标识
    private String periodBaseData;

    //期间类型：期间范围
    private Set<Long> periodIdSet;

    //组织维度字段编码
    private String orgDimNumber;

    //期间维度字段编码
    private String periodDimNumber;

    public DataExtractingDTO() {
    }

    /**
     * 构造函数
     * @param orgIdSet  组织id集合
     * @param timeType 日期类型
     * @param startDate 日期类型分页期间起始日期
     * @param endDate 日期类型分页期间结束日期
     * @param periodBaseData 期间类型基础资料标识
     * @param periodIdSet 期间类型基础资料id集合
     * @param orgDimNumber 组织维度字段编码
     * @param periodDimNumber 期间维度字段编码
     */
    public DataExtractingDTO(Set<Long> orgIdSet, String timeType, Date startDate, Date endDate, String periodBaseData,
        Set<Long> periodIdSet, String orgDimNumber, String periodDimNumber) {
        this.orgIdSet = orgIdSet;
        this.timeType = timeType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.periodBaseData = periodBaseData;
        this.periodIdSet = periodIdSet;
        this.orgDimNumber = orgDimNumber;
        this.periodDimNumber = periodDimNumber;
    }


    public static DataExtractingDTO parseSyncDataParam(DynamicObject syncParamDynamicObject) {

        DynamicObjectCollection orgColDy = syncParamDynamicObject.getDynamicObjectCollection("org");
        // Reads the base data id behind each row of the org collection; repeated ids collapse in
        // the set.
        Set<Long> orgIdSet = orgColDy.stream().map(dy -> dy.getLong("fbasedataid.id")).collect(Collectors.toSet());
        String timeType = syncParamDynamicObject.getString("timetype");
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        String periodBaseData = null;
        // Left empty unless the time type is PERIOD, where it receives one id.
        Set<Long> periodIdSet = new HashSet<>(4);
        Date startDate = null;
        Date endDate = null;
        // A date bound left null here leaves that side open, since getPeriodQFilter uses startDate
        // with >= and endDate with <.
        switch (timeTypeEnum){
            case PERIOD:
                periodBaseData = syncParamDynamicObject.getString("periodbasedata");
                QFilter filter = FAFAnalysisModelHelper.getPeriodQFilterInSyncParam(syncParamDynamicObject);

                // Loads one cached record, id only, of the configured period base data type
                // matching the filter from FAFAnalysisModelHelper.
                DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(periodBaseData, "id", new QFilter[]{filter});
                periodIdSet.add(dy.getLong("id"));
                break;
            case DATE:
                String dateRange = syncParamDynamicObject.getString("daterange");
                // count is only read by OTHER_DAYS and FEW_DAYS_AGO, the range dates only by
                // SOME_DAYS, and date by EQUAL_DAY, LARGE_DAY and LESS_DAY.
                int count = syncParamDynamicObject.getInt("count");
                Date rangeStartDate = syncParamDynamicObject.getDate("range_startdate");
                Date RangeEndDate = syncParamDynamicObject.getDate("range_enddate");
                Date date = syncParamDynamicObject.getDate("date");
                DateRangeEnum dateRangeEnum = DateRangeEnum.getDateRangeEnum(dateRange);
                switch (dateRangeEnum){
                    case OTHER_DAYS:
                        // With count 0 the window is the current day alone; with count 3 it runs
                        // from getLastDay(current date, 3) up to, but excluding, the current date.
                        if(count == 0){
                            // 近0天，即今天<=date<明天
                            startDate = DateUtil.getCurrentDate();
                            endDate = DateUtil.getNextDay(DateUtil.getCurrentDate(), 1);
                        }else{
                            // 近N天，即今天-N天<=date<今天
                            startDate = DateUtil.getLastDay(DateUtil.getCurrentDate(), count);
                            endDate = DateUtil.getCurrentDate();
                        }
                        break;
                    case FEW_DAYS_AGO:
                        // Only an end bound is set, so everything before it passes; count 3 puts
                        // the end at getLastDay(current date, 2).
                        if(count == 0){
                            // 0天前，即date<明天
                            endDate = DateUtil.getNextDay(DateUtil.getCurrentDate(), 1);
                        }else{
                            // N天前，即date<今天-(N-1)天
                            endDate = DateUtil.getLastDay(DateUtil.getCurrentDate(), count - 1);
                        }
                        break;
                    // The range end moves one day later because the upper bound is exclusive,
                    // which keeps the last chosen day inside.
                    case SOME_DAYS:
                        // days1到days2，即days1<=days<days2
                        startDate = rangeStartDate;
                        // 例如：20230801到20230801，即20230801<=date<20230802
                        endDate = DateUtil.getNextDay(RangeEndDate, 1);
                        break;
                    case EQUAL_DAY:
                        // 等于day，即days = day
                        startDate = date;
                        // A one-day window: date inclusive, the next day exclusive.
                        endDate = DateUtil.getNextDay(date, 1);
                        break;
                    // Strictly greater is made by starting one day after date, because the lower
                    // bound is inclusive.
                    case LARGE_DAY:
                        // 大于day，即days > day
                        startDate = DateUtil.getNextDay(date, 1);
                        break;
                    // date is the exclusive upper bound, so date itself is left out.
                    case LESS_DAY:
                        // 小于day，即days < day
                        endDate = date;
                        break;
                }
                break;
        }
        // orgDimNumber and periodDimNumber are filled from the analysis model below.
        DataExtractingDTO dataExtractingDTO = new DataExtractingDTO();
        dataExtractingDTO.setOrgIdSet(orgIdSet);
        dataExtractingDTO.setTimeType(timeType);
        dataExtractingDTO.setPeriodBaseData(periodBaseData);
        dataExtractingDTO.setPeriodIdSet(periodIdSet);
        dataExtractingDTO.setStartDate(startDate);
        dataExtractingDTO.setEndDate(endDate);

        Long modelId = syncParamDynamicObject.getLong("model.id");
        //查询分析模型，获取组织和期间维度
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        // Each dimension entry whose necessity code matches ORG or PERIOD supplies its dimension
        // number; a later match overwrites an earlier one.
        DynamicObjectCollection dimensionDycl = model.getDynamicObjectCollection("dimension_entry");
        for(DynamicObject dim : dimensionDycl){
            // Calling equals on the enum code keeps a null necessity_dim from failing the
            // comparison.
            if(DimensionNecessityEnum.ORG.getCode().equals(dim.get("necessity_dim"))){
                dataExtractingDTO.setOrgDimNumber(dim.getDynamicObject("dimension").getString("number"));
            }else if(DimensionNecessityEnum.PERIOD.getCode().equals(dim.get("necessity_dim"))){
                dataExtractingDTO.setPeriodDimNumber(dim.getDynamicObject("dimension").getString("number"));
            }
        }
        return dataExtractingDTO;
    }



    /**
     * 获取组织id集合
     */
    public Long[] getOrgIds(){
        // A new array is built on each call, in the set's iteration order.
        return (Long[])orgIdSet.toArray(new Long[]{});

    }

    /**
     * 获取期间id集合
     */
    public Long[] getPeriodIds(){
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);
        

        // Only PERIOD returns ids; DATE falls through to an empty array.
        switch (timeTypeEnum){
            case PERIOD:
                return (Long[])periodIdSet.toArray(new Long[]{});
        }

        return new Long[]{};
    }






    /**
     * 组织机构维度字段
     */
    public QFilter getOrgQFilter(String orgField) {
        // root.adminorg.id in(1,2,3,4,5))

        return new QFilter(orgField, "in", orgIdSet);
    }

    /**
     * 时间维度字段
     */
    public QFilter getPeriodQFilter(String periodField) {
        // Stays null unless a branch sets it, so a DATE scope with neither bound, or a type other
        // than PERIOD and DATE, returns null.
        QFilter periodFilter = null;
        // 根据类型构建不同的 QFilter
        TimeTypeEnum timeTypeEnum = TimeTypeEnum.getTimeTypeEnum(timeType);

        switch (timeTypeEnum){
            case PERIOD:
                periodFilter = new QFilter(periodField, "in", periodIdSet);
                break;
            case DATE:
                // Both bounds give the half-open range start <= field < end joined with and; a
                // single bound gives a one-sided filter.
                if(startDate != null && endDate != null){
                    periodFilter = new QFilter(periodField, ">=", startDate).and(
                            new QFilter(periodField, "<", endDate)
                    );
                } else if(startDate != null){
                    periodFilter = new QFilter(periodField, ">=", startDate);
                } else if(endDate != null){
                    periodFilter = new QFilter(periodField, "<", endDate);
                }
                break;
        }

        return periodFilter;
    }


    public Set<Long> getOrgIdSet() {
        return orgIdSet;
    }

    public void setOrgIdSet(Set<Long> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }

    public String getTimeType() {
        return timeType;
    }

    public void setTimeType(String timeType) {
        this.timeType = timeType;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getPeriodBaseData() {
        return periodBaseData;
    }

    public void setPeriodBaseData(String periodBaseData) {
        this.periodBaseData = periodBaseData;
    }

    public Set<Long> getPeriodIdSet() {
        return periodIdSet;
    }

    public void setPeriodIdSet(Set<Long> periodIdSet) {
        this.periodIdSet = periodIdSet;
    }

    public String getOrgDimNumber() {
        return orgDimNumber;
    }

    public String getPeriodDimNumber() {
        return periodDimNumber;
    }

    public void setOrgDimNumber(String orgDimNumber) {
        this.orgDimNumber = orgDimNumber;
    }

    public void setPeriodDimNumber(String periodDimNumber) {
        this.periodDimNumber = periodDimNumber;
    }

}
