package kd.macc.faf.fas.index;

import java.util.List;

/**
 * 公式计算过程（组合指标）
 */
public interface IFormulaProcess extends IProcess {

    /**
     * 指标公式
     */
    String getIndexformula();

    /**
     * 公式参数（公式中引用的指标）
     */
    List<? extends IProcess> getIndexformulaargs();

    /**
     * 公式涉及的全部基础指标
     */
    List<IAggregateProcess> getAllAggregateProcess();

    /**
     * 碾平为基础指标编码表示的公式
     */
    String getFlatElementaryIndexFormula();
}
