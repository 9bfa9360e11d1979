/*
 * Calculates index data with the AlgoX DataSetX engine over the session provided by the base
 * service, following the same steps as the Algo implementation. The current period is computed
 * first. Each comparison result is then period-mapped, left-joined on the grouping fields and
 * merged through FAFJoinFunction, after which the change and growth fields are derived. Formula
 * indexes full-join their component aggregates and evaluate the formula on each row. Unlike the
 * Algo path, map functions are applied without an adapter, COUNT counts the id column, and AVERAGE
 * uses a custom group reducer.
 */
package kd.macc.faf.fas.service.impl;

import java.util.List;
import java.util.Map;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.Grouper;
import kd.bos.algox.JoinDataSetX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.enums.FAFIndexAggregateEnum;
import kd.macc.faf.fas.index.IAggregateProcess;
import kd.macc.faf.fas.index.IComparison;
import kd.macc.faf.fas.index.IFormulaProcess;
import kd.macc.faf.fas.index.IProcess;
import kd.macc.faf.fas.index.func.FAFAvgReduceFunction;
import kd.macc.faf.fas.index.func.FAFComparisonMapFunction;
import kd.macc.faf.fas.index.func.FAFCompositeIndexFormulaCalcMapFunction;
import kd.macc.faf.fas.index.func.FAFDateTimeToDateMapFunction;
import kd.macc.faf.fas.index.func.FAFJoinFunction;
import kd.macc.faf.fas.index.func.FAFOffsetMapFunction;
import kd.macc.faf.fas.index.model.FAFDateProcess;
import kd.macc.faf.fas.index.model.FAFIndex;
import kd.macc.faf.fas.service.FAFAlgoxBaseService;

public class FAFIndexAlgoxCalculateServiceImpl extends FAFAlgoxBaseService {

    /**
     * Computes the comparison result for an index and passes it through removeLinkRow, the
     * counterpart of the addLinkRow call made after each aggregation.
     */
    @Deprecated
    public DataSetX createAlgoXFlow(FAFIndex fasIndex) {
        DataSetX result = calculate(fasIndex);

        return removeLinkRow(result);
    }

    @Override
    public DataSetX calculate(IComparison comparison) {
        DataSetX result = calculate(comparison, FAFComparisonMetaEnum.NONE);
        // No comparison requested, or no current-period data, returns the result as is. An empty
        // comparison list also skips the final comparison map.
        if (!comparison.needComparison() || result == null) { // 不需要同比
            return result;
        }
        String[] grouper = getGrouper(comparison);
        List<String> metaList = comparison.getComparisonMetaList();
        if (metaList.size() > 0) {
            for (String cmetaCode : metaList) {
                FAFComparisonMetaEnum cmeta = FAFComparisonMetaEnum.getEnum(cmetaCode);
                // A comparison that has no offset input comes back null and is skipped, so the
                // current-period rows stay without its columns.
                DataSetX right = calculate(comparison, cmeta);
                if (right != null) {
                    // 拼接同比指标
                    right = right.map(new FAFOffsetMapFunction(right.getRowMeta(), comparison.getPeriodFieldName(), (Map) comparison.getLinkMap().get(cmetaCode)));

                    JoinDataSetX joinDataSetX = result.leftJoin(right);
                    for (String group : grouper) {
                        joinDataSetX = joinDataSetX.on(group, group);
                    }
                    // withFunc lets FAFJoinFunction build each output row from both sides, and the
                    // left join keeps every current-period row.
                    result = joinDataSetX.withFunc(new FAFJoinFunction(result.getRowMeta(), right.getRowMeta(), grouper));

                }
            }
            // join完成之后，再单独计算增量和增长率数据字段
            result = result.map(new FAFComparisonMapFunction(result.getRowMeta(), comparison));
        }
        return result;
    }

    /**
     * 计算系列指标
     */
    private DataSetX calculate(IProcess process, FAFComparisonMetaEnum cmeta) {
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
    private DataSetX calculateAggregate(IAggregateProcess process, FAFComparisonMetaEnum cmeta) {
        OrmInput input = cmeta.eq(FAFComparisonMetaEnum.NONE)
                ? process.getOrmInput()
                : process.getOffsetOrmInput(cmeta.getCode());
        if (input == null) // 有可能是没有生成同环比数据
            return null;
        // Each call reads its own ORM input into a new data set on the shared session.
        DataSetX dataSetX = session.fromInput(input);

        FAFDateProcess dateProcess = process.getDateProcess();
        // Dates are normalized only when the date process requests it and the row meta contains a
        // date field.
        if (dateProcess.needProcess() && containDateField(dataSetX.getRowMeta()) ) {
            dataSetX = dataSetX.map(new FAFDateTimeToDateMapFunction(dataSetX.getRowMeta(), dateProcess));
        }

        // The aggregate column name is derived from the comparison's prefix.
        String fieldName = process.getFieldName(cmeta.getPrefix());
        Grouper grouper = dataSetX.groupBy(process.grouper());
        DataSetX result;
        String aggregate = process.getAggregate();
        if (FAFIndexAggregateEnum.SUM.eq(aggregate)) {
            result = grouper.sum(process.getAggmeasure(), fieldName);
        } else if (FAFIndexAggregateEnum.COUNT.eq(aggregate)) {
            // COUNT counts values of the id column, so the grouped input must contain an id field.
            result = grouper.count("id", fieldName);
        } else if (FAFIndexAggregateEnum.AVERAGE.eq(aggregate)) {
            // AVERAGE is computed by a group reducer that receives the full row meta and the
            // process, not by a built-in average.
            result = grouper.reduceGroup(new FAFAvgReduceFunction(dataSetX.getRowMeta(), process, fieldName));
        } else if (FAFIndexAggregateEnum.MAX.eq(aggregate)) {
            result = grouper.max(process.getAggmeasure(), fieldName);
        } else if (FAFIndexAggregateEnum.MIN.eq(aggregate)) {
            result = grouper.min(process.getAggmeasure(), fieldName);
        } else {
            // Any other aggregate code fails with a localized error that includes the code.
            throw new KDBizException(String.format(ResManager.loadKDString("不能处理的聚合方式: %s", "FAFIndexAlgoxCalculateServiceImpl_0", "macc-faf-business", new Object[0]), aggregate));
        }
        return addLinkRow(result);

    }

    /**
     * 计算公式指标
     */
    private DataSetX calculateFormula(IFormulaProcess process, FAFComparisonMetaEnum cmeta) {

        // An empty component list returns null.
        List<IAggregateProcess> list = process.getAllAggregateProcess();
        DataSetX result = null;
        String[] grouper = getGrouper(process);
        if (list.size() > 0) {
            // A first component with no data makes the whole formula null. Later components with
            // no data are left out of the joins.
            DataSetX left = calculateAggregate(list.get(0), cmeta);
            // 两个以上的指标的聚合
            if (left != null && list.size() > 1) {
                for (int i = 1; i < list.size(); i++) {
                    DataSetX right = calculateAggregate(list.get(i), cmeta);
                    if (right != null) {
                        // A full join keeps grouping keys from either component, so a key found in
                        // only one component still gets a formula row.
                        JoinDataSetX joinDataSetX = left.fullJoin(right);
                        for (String group : grouper) {
                            joinDataSetX = joinDataSetX.on(group, group);
                        }
                        // The merged data set becomes the left side of the next join, so the
                        // components accumulate from left to right.
                        left = joinDataSetX.withFunc(new FAFJoinFunction(left.getRowMeta(), right.getRowMeta(), grouper));
                    }
                }
            }
            // 再根据本期计算出公式指标
            if (left != null) {
                // The formula runs on each merged row with the same comparison meta that was used
                // for its components.
                result = left.map(new FAFCompositeIndexFormulaCalcMapFunction(left.getRowMeta(), process, grouper, cmeta));
            }
        }
        return result;
    }

}
