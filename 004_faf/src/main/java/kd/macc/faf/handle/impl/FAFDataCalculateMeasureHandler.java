/*
 * Fills one calculated measure with a running total of its referenced ordinary measure, kept
 * separately for each group of rows that share every dimension except the calculated measure's own
 * dimension. handle chooses the grouping dimensions and the referenced measure. doHandleOrder then
 * reads the table in pages of 10000 rows, ordered by the grouping fields and then that dimension.
 * It adds each row's value to the total and writes back an object holding only the row id and the
 * total.
 */
package kd.macc.faf.handle.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.handle.IFAFDataHandler;
import kd.macc.faf.helper.FAFTableDataHelper;
import kd.macc.faf.model.impl.FAFAnalysisModelModel;
import kd.macc.faf.model.impl.FAFDimensionModel;
import kd.macc.faf.model.impl.FAFMeasureModel;
import kd.macc.faf.rdb.RdbSQLInfo;

public class FAFDataCalculateMeasureHandler implements IFAFDataHandler<Long> {

    private FAFAnalysisModelModel analysisModelModel;
    private FAFMeasureModel calMeasure;

    /**
     * A null predicate lets every row add to the total; a row that fails the test still has a
     * total written, just without its own value added.
     */
    Predicate<Row> predicate;

    public FAFDataCalculateMeasureHandler(FAFAnalysisModelModel analysisModelModel, FAFMeasureModel calMeasure, Predicate<Row> predicate){
        this.analysisModelModel = analysisModelModel;
        this.calMeasure = calMeasure;
        this.predicate = predicate;
    }


    @Override
    public Long handle(RdbSQLInfo rdbSQLInfo) {

        // Removing the calculated measure's dimension from the key lets totals accumulate along
        // that dimension; the referenced measure is the ordinary measure found by the calculated
        // measure's measure number.
        FAFDimensionModel calDim = this.calMeasure.getDimension();
        List<FAFDimensionModel> list = this.analysisModelModel.getAllDim();
        list.remove(calDim);
        FAFMeasureModel refMeasure = this.analysisModelModel.findOrdinaryMeasure(this.calMeasure.getMeasure().getNumber());

        doHandleOrder(rdbSQLInfo, calDim, list, refMeasure);
        return null;
    }

    private Long doHandleOrder(RdbSQLInfo rdbSQLInfo, FAFDimensionModel calDim, List<FAFDimensionModel> otherDimList, FAFMeasureModel refMeasure){
        Long result = 0L;
        String[] keyField = FAFTableDataHelper.dimToField(otherDimList);
        List<FAFDimensionModel> orderList = new ArrayList<>(otherDimList);
        orderList.add(calDim);
        String[] orderField = FAFTableDataHelper.dimToField(orderList);
        int length = 10000;
        int from = 0;
        // preKey and preObj outlive each page, so a group split across a page boundary resumes
        // from the last written total instead of restarting at zero.
        String preKey = null;
        DynamicObject preObj = null;
        int process;
        do {
            process = 0;
            List<DynamicObject> batchSaveList = new ArrayList<>(length);
            try (DataSet orderDataSet = FAFTableDataHelper.queryByRdbSQLInfo(rdbSQLInfo, FAFTableDataHelper.arrayToStr(orderField), from, length)) {
                BigDecimal total;
                // On the first page there is no previous row, so the total starts at zero; later
                // pages reload it from the last written object, treating a null total as zero.
                if (preObj == null) {
                    total = BigDecimal.ZERO;
                }else {
                    BigDecimal calValue = preObj.getBigDecimal(this.calMeasure.getNumber());
                    if (calValue == null) {
                        total = BigDecimal.ZERO;
                    } else {
                        total = calValue;
                    }
                }
                String classifyKey = preKey;
                for (Row row : orderDataSet) {
                    ++ process;
                    String key = buildRowKey(row, keyField);
                    if(classifyKey == null){
                        classifyKey = key;
                    }
                    // Example: rows of one group with values 5, null and 3 get totals 5, 5 and 8;
                    // when the key changes the total drops to zero before the new row's value is
                    // added.
                    if(!classifyKey.equals(key)){
                        total = BigDecimal.ZERO;
                        classifyKey = key;
                    }
                    if(predicate == null || predicate.test(row)){
                        total = total.add(row.getBigDecimal(refMeasure.getNumber()) == null ? BigDecimal.ZERO : row.getBigDecimal(refMeasure.getNumber()));
                    }
                    preObj = processTotal(row, total);
                    batchSaveList.add(preObj);
                    preKey = classifyKey;
                }

            }
            result = result + process;
            // Advances by the rows actually read; the loop stops once a page returns fewer than
            // 10000 rows, so a page of exactly 10000 is followed by one more, empty, query.
            from = from + process;
            // Save the batchSaveList
            FAFTableDataHelper.update(batchSaveList);

        } while (process >= length && process > 0);

        return result;
    }

    private DynamicObject processTotal(Row row, BigDecimal total){
        DynamicObject totalData = BusinessDataServiceHelper.newDynamicObject(this.analysisModelModel.getModelEntity());
        totalData.set("id", row.get("id"));
        totalData.set(this.calMeasure.getNumber(), total);
        return totalData;
    }


    /**
     * The key is each field's value appended in field order, with no separator between them.
     */
    private String buildRowKey(Row row, String[] keyFields){
        StringBuilder sb = new StringBuilder();
        for (String field : keyFields) {
            sb.append(row.get(field));
        }
        return sb.toString();
    }

}
