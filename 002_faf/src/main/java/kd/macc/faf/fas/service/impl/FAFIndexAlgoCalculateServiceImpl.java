/*
 * Calculates index data with the Algo DataSet engine. A comparison request is first computed for
 * the current period. Each configured comparison, such as year-on-year or period-on-period, is
 * then computed from its offset input, has its period mapped, and is left-joined onto the result
 * by the grouping fields. After all joins, the change and growth fields are derived. Aggregate
 * indexes group and aggregate one ORM input, while formula indexes full-join all their component
 * aggregates and evaluate the formula on each row. A missing offset input gives null, and every
 * caller here skips a null result.
 */
package kd.macc.faf.fas.service.impl;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.input.OrmInput;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.faf.fas.index.IAggregateProcess;
import kd.macc.faf.fas.index.IComparison;
import kd.macc.faf.fas.index.IFormulaProcess;
import kd.macc.faf.fas.index.IProcess;
import kd.macc.faf.fas.index.func.FAFComparisonMapFunction;
import kd.macc.faf.fas.index.func.FAFCompositeIndexFormulaCalcMapFunction;
import kd.macc.faf.fas.index.func.FAFDateTimeToDateMapFunction;
import kd.macc.faf.fas.index.func.FAFJoinFunction;
import kd.macc.faf.fas.index.func.FAFOffsetMapFunction;
import kd.macc.faf.fas.index.func.algo.FAFAdapterAlgoFullJoin;
import kd.macc.faf.fas.index.func.algo.FAFAdapterAlgoFullJoinMapFunction;
import kd.macc.faf.fas.index.func.algo.FAFAdapterAlgoMapFunction;
import kd.macc.faf.fas.index.model.FAFDateProcess;
import kd.macc.faf.fas.service.FAFAlgoBaseService;

public class FAFIndexAlgoCalculateServiceImpl extends FAFAlgoBaseService {

    @Override
    public DataSet calculate(IComparison comparison) {
        DataSet result = calculate(comparison, FAFComparisonMetaEnum.NONE);
        // The current-period result is returned unchanged when no comparison is requested or
        // nothing was computed. With an empty comparison list, the final comparison map is skipped
        // as well.
        if (!comparison.needComparison() || result == null) { // 不需要同比
            return result;
        }
        String[] grouper = getGrouper(comparison);
        List<String> metaList = comparison.getComparisonMetaList();
        if (metaList.size() > 0) {
            for (String cmetaCode : metaList) {
                // Each comparison code is computed on its own offset input, and its result is
                // joined onto the accumulated result in list order.
                FAFComparisonMetaEnum cmeta = FAFComparisonMetaEnum.getEnum(cmetaCode);
                DataSet right = calculate(comparison, cmeta);
                if (right != null) {
                    // 拼接同比指标
                    right = right.map(new FAFAdapterAlgoMapFunction(
                            new FAFOffsetMapFunction(right.getRowMeta(), comparison.getPeriodFieldName(), (Map) comparison.getLinkMap().get(cmetaCode))));

                    // A left join keeps every current-period row, even when the comparison period
                    // has no matching row.
                    JoinDataSet joinDataSet = result.leftJoin(right);
                    for (String group : grouper) {
                        joinDataSet = joinDataSet.on(group, group);
                    }
                    // Here the join function only supplies the output field list; the columns are
                    // then selected by name from the joined data.
                    FAFJoinFunction func = new FAFJoinFunction(result.getRowMeta(), right.getRowMeta(), grouper);
                    result = joinDataSet.select(func.getResultRowMeta().getFieldNames()).finish();
                }
            }
            // join完成之后，再单独计算增量和增长率数据字段
            result = result.map(new FAFAdapterAlgoMapFunction(new FAFComparisonMapFunction(result.getRowMeta(), comparison)));
        }
        return result;
    }

    /**
     * 计算系列指标
     */
    private DataSet calculate(IProcess process, FAFComparisonMetaEnum cmeta) {
        // Dispatches on the process type; any other IProcess implementation raises a business
        // error.
        if (process instanceof IAggregateProcess) {
            return calculateAggregate((IAggregateProcess) process, cmeta);
        } else if (process instanceof IFormulaProcess) {
            return calculateFormula((IFormulaProcess) process, cmeta);
        } else {
            throw new KDBizException(new ErrorCode("pa.fas.algox.cal", "be unable to handle this type index"));
        }
    }

    /**
     * 计算单个指标，不需要处理指标公式 或 是对同环比指标公式的处理
     *
     */
    private DataSet calculateAggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        // 是否需要进行环比或同比处理

        OrmInput input = cmeta.eq(FAFComparisonMetaEnum.NONE)
                ? process.getOrmInput()
                : process.getOffsetOrmInput(cmeta.getCode());
        if (input == null) // 有可能是没有生成同环比数据
            return null;
        // Each call builds a fresh Algo data set from the single ORM input.
        DataSet dataSet = Algo.create("pa.fas.calculate.index").createDataSet(new Input[] { input });

        FAFDateProcess dateProcess = process.getDateProcess();
        // Date-time values are converted to dates only when the date process asks for it and the
        // row meta actually contains a date field.
        if (dateProcess.needProcess() && containDateField(dataSet.getRowMeta()) ) {
            dataSet = dataSet.map(new FAFAdapterAlgoMapFunction(new FAFDateTimeToDateMapFunction(
                    dataSet.getRowMeta(), dateProcess)));
        }

        // The aggregate column name is built from the comparison's prefix, so each comparison pass
        // names its own column.
        String fieldName = process.getFieldName(cmeta.getPrefix());
        GroupbyDataSet groupbyDataSet = dataSet.groupBy(process.grouper());
        DataSet result;
        String aggregate = process.getAggregate();
        if (FAFIndexAggregateEnum.SUM.eq(aggregate)) {
            result = groupbyDataSet.sum(process.getAggmeasure(), fieldName).finish();
        } else if (FAFIndexAggregateEnum.COUNT.eq(aggregate)) {
            // COUNT counts the rows in each group and does not read the measure field.
            result = groupbyDataSet.count(fieldName).finish();
        } else if (FAFIndexAggregateEnum.AVERAGE.eq(aggregate)) {
            result = groupbyDataSet.avg(process.getAggmeasure(), fieldName).finish();
        } else if (FAFIndexAggregateEnum.MAX.eq(aggregate)) {
            result = groupbyDataSet.max(process.getAggmeasure(), fieldName).finish();
        } else if (FAFIndexAggregateEnum.MIN.eq(aggregate)) {
            result = groupbyDataSet.min(process.getAggmeasure(), fieldName).finish();
        } else {
            // Any other aggregate code fails with a localized error that includes the code.
            throw new KDBizException(String.format(ResManager.loadKDString("不能处理的聚合方式: %s", "FAFIndexAlgoCalculateServiceImpl_0", "macc-faf-business", new Object[0]), aggregate));
        }
        return addLinkRow(result);
    }

    /**
     * 计算公式指标
     */
    private DataSet calculateFormula(IFormulaProcess process, FAFComparisonMetaEnum cmeta) {

        // An empty component list makes the formula index return null.
        List<IAggregateProcess> list = process.getAllAggregateProcess();
        DataSet result = null;
        String[] grouper = getGrouper(process);
        if (list.size() > 0) {
            // If the first component has no data, the whole formula yields null even when later
            // components do. A later component with no data is simply left out of the joins.
            DataSet left = calculateAggregate(list.get(0), cmeta);
            // 两个以上的指标的聚合
            if (left != null && list.size() > 1) {
                for (int i = 1; i < list.size(); i++) {
                    DataSet right = calculateAggregate(list.get(i), cmeta);
                    if (right != null) {
                        // A full join keeps grouping keys found on either side, so a key present
                        // in only one component still reaches the formula.
                        JoinDataSet joinDataSet = left.fullJoin(right);
                        for (String group : grouper) {
                            joinDataSet = joinDataSet.on(group, group);
                        }
                        FAFAdapterAlgoFullJoin join = new FAFAdapterAlgoFullJoin(left.getRowMeta(), right.getRowMeta(), grouper);
                        // The adapter map function merges the left and right selections row by
                        // row, and the merged set becomes the left side of the next join.
                        left = joinDataSet.select(join.getLeftSelect(), join.getRightSelect()).finish()
                                .map(new FAFAdapterAlgoFullJoinMapFunction(join));
                    }
                }
            }
            // 再根据本期计算出公式指标
            if (left != null) {
                // The formula is evaluated on each joined row, using the same comparison meta as
                // its components.
                result = left.map(new FAFAdapterAlgoMapFunction(new FAFCompositeIndexFormulaCalcMapFunction(
                        left.getRowMeta(), process, grouper, cmeta)));
            }
        }
        return result;
    }

}
