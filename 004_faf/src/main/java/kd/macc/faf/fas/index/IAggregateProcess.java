package kd.macc.faf.fas.index;

import kd.bos.algo.input.OrmInput;

/**
 * 聚合计算过程（基础指标）
 */
public interface IAggregateProcess extends IProcess {

    /**
     * 聚合方式（FAFIndexAggregateEnum）
     */
    String getAggregate();

    /**
     * 度量字段
     */
    String getAggmeasure();

    /**
     * 本期取数输入
     */
    OrmInput getOrmInput();

    /**
     * 往期取数输入（期间按 linkMap 偏移），无关联期间时返回 null
     *
     * @param code 周期类型编码（FAFComparisonMetaEnum）
     */
    OrmInput getOffsetOrmInput(String code);
}
