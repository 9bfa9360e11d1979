/*
 * Specialises the single-measure split for period measures. It appends the period's leaf flag to
 * the selected fields and answers judge for each row from that flag.
 */
package kd.macc.faf.rdb;

import java.util.Set;

import kd.bos.algo.Row;
import kd.macc.faf.model.impl.FAFDimensionModel;
import kd.macc.faf.model.impl.FAFMeasureModel;

public class RdbSQLPeriodMeasureIterator extends RdbSQLSingleCalMeasureIterator {

    public RdbSQLPeriodMeasureIterator(String routeKey, String entityName, String selectFields, FAFMeasureModel calMeasureModel, FAFDimensionModel orgDim, Set<Long> orgIdSet) {
        super(routeKey, entityName, selectFields, calMeasureModel, orgDim, orgIdSet);
        // 期间是否叶子节点
        String number = calMeasureModel.getDimension().getNumber();
        // The parent constructor has already stored the fields, so the extended string must be
        // assigned again; for example, "a,b" with dimension "period" becomes "a,b,period.isleaf as
        // period_isleaf".
        selectFields += "," + number + ".isleaf as period_isleaf";
        this.selectFields = selectFields;
    }

    @Override
    public boolean judge(Row row) {
        // Reads the alias added in the constructor, so rows must come from a query that used these
        // selectFields.
        return row.getBoolean("period_isleaf");
    }

}
