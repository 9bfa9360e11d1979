/*
 * Splits a summary extraction into one filter group per distinct combination of organization,
 * period and situationtype. genFilters narrows the source by organization ids and by either a date
 * range or period ids. fixDimStatistic returns the distinct combinations under those filters.
 * splitFilter turns each combination into an array of equality or range filters and appends it to
 * the inherited splitFilterList. When the period dimension is a date, rows are first collapsed to
 * year and month, so each group covers a whole month, clipped to the requested start and end
 * dates.
 */
package kd.macc.faf.rdb;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.model.impl.FAFDimensionModel;
import kd.macc.faf.util.DateUtil;

/**
 * 根据组织维度，期间维度，以及当前下的情况分类的数据
 */
public class RdbSQLSummaryIterator extends RdbSQLAbstractCalculateIterator {
    
    private String[] fixDimensions;
    
    /**
     * Holds only the organization and period models; situationtype has no entry, and both loops in
     * splitFilter use that to recognise it.
     */
    private Map<String,FAFDimensionModel> fixDimensionMap;
    
    private FAFDimensionModel orgDim;
    
    private FAFDimensionModel periodDim;
    
    private Set<Long> orgIdSet;
    
    private Set<Long> periodIdSet;
    
    /**
     * Fixed at construction from the period dimension's data type; it selects the month-grouping
     * branch in splitFilter and the range-or-id filter in genFilters.
     */
    private boolean hasDate;
    
    private Date  startDate;
    
    private Date endDate;
    
    public RdbSQLSummaryIterator(String RouteKey, String entityName,String selectFields,
                                 FAFDimensionModel orgDim,FAFDimensionModel periodDim
                                 ,Set<Long> orgIdSet,Set<Long> periodIdSet,Date  startDate,Date endDate){
        super(RouteKey,entityName,selectFields);
        this.orgDim=orgDim;
        this.periodDim=periodDim;
        this.orgIdSet=orgIdSet;
        this.periodIdSet=periodIdSet;
        hasDate=DimensionTypeEnum.DATE==periodDim.getDataType();
        // This order also fixes the order of filters inside every group: organization, period,
        // then situationtype.
        this.fixDimensions=new String[]{orgDim.getNumber(),periodDim.getNumber(), "situationtype"};
        this.fixDimensionMap=new HashMap<>(5);
        fixDimensionMap.put(orgDim.getNumber(),orgDim);
        fixDimensionMap.put(periodDim.getNumber(),periodDim);
        this.startDate=startDate;
        this.endDate=endDate;
    }


    @Override
    public void splitFilter() {
        QFilter[] qFilters=genFilters();
        if(hasDate){
            Set<String> filterStrSet = new HashSet<>(10);
            try (DataSet dataSet= FAFTableDataHelper.fixDimStatistic(entityNumber,fixDimensions,false,qFilters) ) {
                if (dataSet != null) {
                    for (Row row : dataSet) {
                        int i = 0;
                        // Builds a key such as orgnum=101|periodnum=<year-month>|situationtype=1;
                        // rows from different days of one month give the same key, and the set
                        // keeps it once.
                        StringBuilder key = new StringBuilder();
                        for (String dim : fixDimensions) {
                            i++;
                            FAFDimensionModel dimModel = fixDimensionMap.get(dim);
                            if (dimModel == null) {
                                key.append(dim).append('=').append(row.getString(dim)).append('|');
                            } else {
                                if (DimensionTypeEnum.DATE == dimModel.getDataType()) {
                                    Date date = row.getDate(dim);
                                    String dateStr = DateUtil.getYearAndMonth(date);
                                    key.append(dim).append('=').append(dateStr).append('|');
                                } else {
                                    String idStr = String.valueOf(row.get(dim));
                                    key.append(dim).append('=').append(idStr).append('|');
                                }
                            }
                        }
                        // Drops the trailing separator so splitting later gives no empty pair.
                        filterStrSet.add(key.substring(0, key.length() - 1));
                    }
                }
            }
            if(!filterStrSet.isEmpty()){
                for(String key:filterStrSet){
                    // Each key splits back into name=value pairs in fixDimensions order, one
                    // filter per pair.
                    String[] filterStrs=key.split("\\|");
                    QFilter[] filter=new QFilter[filterStrs.length];
                    int i=0;
                    for(String filterStr:filterStrs){
                        String[] filterValue=filterStr.split("=");
                        FAFDimensionModel dimModel = fixDimensionMap.get(filterValue[0]);
                        if (dimModel == null) {
                            // situationtype, the only dimension without a model, is parsed as an
                            // int.
                            filter[i++]=new QFilter(filterValue[0],"=",Integer.parseInt(filterValue[1]));
                        }else{
                            switch (dimModel.getDataType()) {
                               case DATE:{
                                   // Turns the stored year-month back into the two bounds returned
                                   // for that month.
                                   Date[] dates = DateUtil.getMothStartAndEnd(filterValue[1]);
                                   Date fromDate = dates[0];
                                   Date toDate = dates[1];
                                   // Clip only when both bounds were given: e.g. if the start date
                                   // falls on the 10th of the month, the group starts on the 10th
                                   // rather than the 1st.
                                   if (startDate != null && endDate != null) {
                                       if (fromDate.before(startDate)) {
                                           fromDate = startDate;
                                       }
                                       if (toDate.after(endDate)) {
                                           toDate = endDate;
                                       }
                                   }
                                   // Inclusive range on the period field, with both bounds passed
                                   // as parameters.
                                   String dateFilterStr = String.format(" %s >= ? and %s <= ? ", filterValue[0],   filterValue[0]);
                                   filter[i++]= QFilter.of(dateFilterStr, new Object[] { fromDate, toDate });
                                   break;
                                }
                                // These types compare as the raw string; every other type is
                                // parsed as Long.
                                case OTHER:
                                case NOTHING:{
                                    filter[i++]=new QFilter(filterValue[0],"=",filterValue[1]);
                                    break;
                                }
                               default: {
                                   filter[i++]=new QFilter(filterValue[0],"=",Long.valueOf(filterValue[1]));
                                   break;
                               }
                            }
                        }
                    }
                    splitFilterList.add(filter);
                }
            }
        }else {
            // Non-date periods need no grouping: every returned row becomes one group of equality
            // filters using the row's raw values.
            try (DataSet dataSet= FAFTableDataHelper.fixDimStatistic(entityNumber, fixDimensions, false, qFilters)) {
                if(dataSet!=null){
                    for(Row row:dataSet) {
                        QFilter[] filter=new QFilter[fixDimensions.length];
                        int i=0;
                        for(String dim:fixDimensions) {
                            filter[i] = new QFilter(dim,"=",row.get(dim));
                            i++;
                        }
                        splitFilterList.add(filter);
                    }
                }
            }
        }
    }

    /**
     * Returns null, not an empty array, when no organization ids, date range or period ids apply,
     * and that null goes straight to fixDimStatistic.
     */
    private QFilter[] genFilters() {
        List<QFilter> list = new ArrayList<>(4);
        if ((orgIdSet != null) && (!orgIdSet.isEmpty())) {
            list.add(new QFilter(this.orgDim.getNumber(), "in", orgIdSet));
        }
        // The date range applies only with both ends set; the id set applies only when the period
        // is not a date.
        if ((hasDate) && (startDate != null) && (endDate != null)) {
            QFilter startFilter = new QFilter(periodDim.getNumber(), ">=", startDate);
            QFilter endFilter = new QFilter(periodDim.getNumber(), "<=", endDate);
            list.add(startFilter.and(endFilter));
        }
        if ((!hasDate) && (periodIdSet != null) && (!periodIdSet.isEmpty())) {
            list.add(new QFilter(periodDim.getNumber(), "in", periodIdSet));
        }
        return list.isEmpty() ? null : list.toArray(new QFilter[0]);
    }
}
