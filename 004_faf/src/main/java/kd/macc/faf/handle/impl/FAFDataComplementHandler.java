/*
 * Fills in missing periods of an analysis model's data. For every group of rows that share all
 * dimensions except the period, it creates a record for each configured current period the group
 * lacks, copied from the group's record for the mapped previous period. handle reads the table in
 * pages of 10000 rows, ordered by the grouping fields and then the period. processTotal turns each
 * row into an object, and the objects collect in classfyDataList until the key changes.
 * complementData then builds the new records through copyData, and they are inserted page by page.
 * The value returned is the number of rows read, not the number of rows inserted.
 */
package kd.macc.faf.handle.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.handle.IFAFDataHandler;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.model.impl.FAFAnalysisModelModel;
import kd.macc.faf.model.impl.FAFDimensionModel;
import kd.macc.faf.model.impl.FAFMeasureModel;
import kd.macc.faf.rdb.RdbSQLInfo;

/**
 * 补期
 */
public class FAFDataComplementHandler implements IFAFDataHandler<Long> {

    private static final Log logger = LogFactory.getLog(FAFDataComplementHandler.class);

    private FAFAnalysisModelModel analysisModelModel;

    /**
     * Maps each current period id to the period id whose data fills it; only periods among its
     * keys are ever created.
     */
    private Map<Long, Long> curToPrePeriodMap;

    public FAFDataComplementHandler(FAFAnalysisModelModel analysisModelModel, Map<Long, Long> curToPrePeriodMap){
        this.analysisModelModel = analysisModelModel;
        this.curToPrePeriodMap = curToPrePeriodMap;
    }

    @Override
    public Long handle(RdbSQLInfo rdbSQLInfo) {

        logger.info(" start to Complement data:"+rdbSQLInfo);
        Long startTime = System.currentTimeMillis();

        Long result = 0L;
        List<FAFDimensionModel> list = this.analysisModelModel.getAllDim();
        FAFDimensionModel periodDim = this.analysisModelModel.getPeriodDim();
        List<FAFMeasureModel> calMeasureList = this.analysisModelModel.getCalMeasure();

        List<FAFDimensionModel> orderList = new ArrayList<>(list);
        orderList.remove(periodDim);
        String[] keyField = FAFTableDataHelper.dimToField(orderList);

        orderList.add(periodDim);
        String[] orderField = FAFTableDataHelper.dimToField(orderList);

        int length = 10000;
        int from = 0;

        String preKey = null;
        // classfyDataList is not cleared between pages, so a group cut by a page boundary is still
        // completed as a single group.
        List<DynamicObject> classfyDataList = new ArrayList<>(24);
        List<DynamicObject> batchInsertList = new ArrayList<>(length);

        int process;
        do {
            process = 0;
            try (DataSet orderDataSet = FAFTableDataHelper.queryByRdbSQLInfo(rdbSQLInfo, FAFTableDataHelper.arrayToStr(orderField), from, length)) {

                String classifyKey = preKey;
                for(Row row : orderDataSet){
                    ++ process;
                    String key = buildRowKey(row, keyField);
                    if(classifyKey == null){
                        classifyKey = key;
                    }
                    // A key change means the previous group is complete, so its gaps are filled
                    // before the current row is added and the two groups never mix.
                    if(!classifyKey.equals(key)){
                        classifyKey = key;
                        // 补期
                        List<DynamicObject> complementDataList = complementData(classfyDataList, orderList);
                        batchInsertList.addAll(complementDataList);
                        classfyDataList.clear();
                    }

                    // By this point orderList also holds the period dimension, so the period value
                    // is carried into the object too.
                    DynamicObject currentObj = processTotal(row, orderList, calMeasureList);
                    classfyDataList.add(currentObj);

                    preKey =  classifyKey;
                }

            }
            result = result + process;
            from = from + process;

            // Only records made for groups closed within this page are inserted here; the original
            // rows are never written back.
            if(!batchInsertList.isEmpty()) {
                FAFTableDataHelper.insert(batchInsertList);
                batchInsertList.clear();
            }

        } while (process >= length && process > 0);


        // The last group never meets a key change inside the loop, so its gaps are filled here
        // after reading ends.
        if(!classfyDataList.isEmpty()){
            List<DynamicObject> complementDataList = complementData(classfyDataList, orderList);
            if(!complementDataList.isEmpty()) {
                FAFTableDataHelper.insert(complementDataList);
            }
        }

        logger.info(" end for Complement data, cost:"+ (System.currentTimeMillis() - startTime));

        return result;
    }

    private List<DynamicObject> complementData(List<DynamicObject> classfyDataList, List<FAFDimensionModel> orderList) {
        List<DynamicObject> list = new ArrayList<>(2);
        Map<Long, Long> valueMap = new LinkedHashMap<>(this.curToPrePeriodMap.size());
        Map<Long, DynamicObject> dataMap = new HashMap<>(this.curToPrePeriodMap.size());

        List<Long> curPeriodList = new ArrayList<>(this.curToPrePeriodMap.keySet());
        // Sorting the current period ids in ascending order and loading them into a LinkedHashMap
        // fixes the order in which gaps are filled.
        curPeriodList.sort(new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                return Long.compare(o1, o2);
            }
        });

        for (Long curPeriod : curPeriodList) {
            valueMap.put(curPeriod, curToPrePeriodMap.get(curPeriod));
        }

        FAFDimensionModel period = this.analysisModelModel.getPeriodDim();
        String periodField = period.getNumber();
        for (DynamicObject dynamicObject : classfyDataList) {
            // Periods the group already has are removed from the work list, and every existing
            // record becomes a possible copy source.
            Long periodID = dynamicObject.getLong(periodField);
            valueMap.remove(periodID);
            dataMap.put(periodID, dynamicObject);
        }
        // 缺少对应的期间数据，在此处复制
        if (!valueMap.isEmpty()) {
            // Each new record is also put into dataMap, so a chain of gaps fills in order: with
            // map {2→1, 3→2} and a group holding only period 1, period 2 is copied from 1 and then
            // period 3 from the new period 2 record. A gap whose source period is neither present
            // nor created earlier stays unfilled.
            valueMap.forEach((currentPeriodId, previousPeriodId) -> {
                DynamicObject preData = dataMap.get(previousPeriodId);
                if (preData != null) {
                    DynamicObject currentData = copyData(preData, currentPeriodId, orderList, periodField);
                    dataMap.put(currentPeriodId, currentData);
                    list.add(currentData);
                }
            });
        }

        return list;
    }

    private DynamicObject copyData(DynamicObject preData, Long currentPeriodId, List<FAFDimensionModel> orderList, String periodField) {
        DynamicObject currentData = BusinessDataServiceHelper.newDynamicObject(this.analysisModelModel.getModelEntity());
        currentData.set("collectstatus", "1");// 设置为系统生成
        // 添加维度值
        for (FAFDimensionModel fafDimensionModel : orderList) {
            String field = fafDimensionModel.getNumber();
            currentData.set(field, preData.get(field));
        }
        // Replaces the source's period, which the dimension loop copied because orderList includes
        // the period dimension.
        currentData.set(periodField, currentPeriodId);
        currentData.set("createtime", new Date());
        // 普通度量值赋零
        List<FAFMeasureModel> ordinaryMeasureList = this.analysisModelModel.getOrdinaryMeasure();
        if (ordinaryMeasureList != null && !ordinaryMeasureList.isEmpty()) {
            for (FAFMeasureModel measureModel : ordinaryMeasureList) {
                currentData.set(measureModel.getNumber(), BigDecimal.ZERO);
            }
        }
        // 计算度量复制
        List<FAFMeasureModel> calMeasureList = this.analysisModelModel.getCalMeasure();
        if (calMeasureList != null && !calMeasureList.isEmpty()) {
            for (FAFMeasureModel measureModel : calMeasureList) {
                String field = measureModel.getNumber();
                currentData.set(field, preData.get(field));
            }
        }
        return currentData;
    }


    private String buildRowKey(Row row, String[] keyFields){
        StringBuilder sb = new StringBuilder();
        for (String field : keyFields) {
            sb.append(row.get(field));
        }
        return sb.toString();
    }


    /**
     * Builds the in-memory form of a row used only for grouping and copying: its id, every
     * dimension value including the period, and the calculated measure values; ordinary measures
     * are not read.
     */
    private DynamicObject processTotal(Row queryRow, List<FAFDimensionModel> allDimension, List<FAFMeasureModel> calMeasureList){
        DynamicObject totalData = BusinessDataServiceHelper.newDynamicObject(this.analysisModelModel.getModelEntity());
        totalData.set("id", queryRow.get("id"));
        for (FAFDimensionModel fieldDim : allDimension) {
            String field = fieldDim.getNumber();
            totalData.set(field, queryRow.get(field));
        }
        // 复制计算度量数据
        if(calMeasureList != null && !calMeasureList.isEmpty()){
            for (FAFMeasureModel measureModel : calMeasureList) {
                String field = measureModel.getNumber();
                totalData.set(field, queryRow.get(field));
            }
        }
        return totalData;
    }
}
