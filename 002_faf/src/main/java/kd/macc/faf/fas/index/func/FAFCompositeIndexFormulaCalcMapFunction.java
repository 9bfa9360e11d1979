/*
 * Evaluates a composite index formula for each row, using the base index results already present
 * in that row. The constructor compiles the formula once, wraps any parse failure in a
 * KDBizException naming the index, and maps each variable to the field named prefix plus index
 * code. map copies the group fields, evaluates the postfix list, and writes one BigDecimal result.
 */
package kd.macc.faf.fas.index.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.formula.FormulaCalculatorHelper;
import kd.macc.faf.fas.formula.ParseException;
import kd.macc.faf.fas.formula.Token;
import kd.macc.faf.fas.index.IComparison;
import kd.macc.faf.fas.index.IFormulaProcess;

/**
 * 按组合指标碾平后的基础指标公式, 由各基础指标的聚合结果计算组合指标的值
 * <pre>
 *     输入: 分组字段 + 各基础指标结果字段(前缀 + 基础指标编码)
 *     输出: 分组字段 + 组合指标结果字段(前缀 + 组合指标编码), 按指标精度四舍五入(需同比/环比时保留原值, 由比较结果舍入)
 *     基础指标无数据时按 0 计算, 除数为 0 时结果为空
 * </pre>
 */
public class FAFCompositeIndexFormulaCalcMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private final RowMeta newRowMeta;
    private final int[] grouperIndexes;
    private final List<Token> postfix;
    /** 基础指标编码 -> 结果字段下标, 不存在时为 -1 */
    private final Map<String, Integer> variableIndexes = new HashMap<>();
    private final int scale;
    private final boolean exact;

    public FAFCompositeIndexFormulaCalcMapFunction(RowMeta rowMeta, IFormulaProcess process, String[] grouper,
                                                   FAFComparisonMetaEnum cmeta) {
        super.setSourceRowMeta(rowMeta);
        String formula = process.getFlatElementaryIndexFormula();
        try {
            // The formula is compiled once here and the postfix list is reused for every row.
            postfix = FormulaCalculatorHelper.compile(formula);
        } catch (ParseException ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("指标“%1$s”的公式解析失败: %2$s",
                    "FAFCompositeIndexFormulaCalcMapFunction_0", "macc-faf-business", new Object[0]),
                    process.getIndexName(), ex.getMessage()));
        }
        for (Token token : postfix) {
            if (token.kind == Token.VARIABLE) {
                // The false flag lets a missing field be stored as a negative index; map then
                // reads that variable as 0. A variable that appears more than once is stored once.
                variableIndexes.put(token.image, rowMeta.getFieldIndex(cmeta.getPrefix() + token.image, false));
            }
        }

        grouperIndexes = new int[grouper.length];
        Field[] newFields = new Field[grouper.length + 1];
        for (int i = 0; i < grouper.length; i++) {
            grouperIndexes[i] = rowMeta.getFieldIndex(grouper[i]);
            newFields[i] = rowMeta.getField(grouperIndexes[i]).copy();
        }
        // The output field uses the same prefix as the inputs, so comparison steps downstream can
        // find it by prefix.
        newFields[grouper.length] = new Field(process.getFieldName(cmeta.getPrefix()), DataType.BigDecimalType);
        newRowMeta = new RowMeta(newFields);
        scale = process.getScale();
        // The process must also implement IComparison, or this cast throws ClassCastException.
        exact = ((IComparison) process).needComparison();
    }

    @Override
    public RowX map(RowX row) {
        RowX newRow = new RowX(newRowMeta.getFieldCount());
        for (int i = 0; i < grouperIndexes.length; i++) {
            newRow.set(i, row.get(grouperIndexes[i]));
        }
        BigDecimal value = FormulaCalculatorHelper.calculate(postfix, number -> {
            // Every variable in the postfix list was registered in the constructor, so get never
            // returns null here.
            int index = variableIndexes.get(number);
            BigDecimal v = index < 0 ? null : row.getBigDecimal(index);
            // Missing fields and null values count as 0, so a null result comes only from division
            // by zero; for example, A / B gives null when B is null.
            return v == null ? BigDecimal.ZERO : v;
        });
        // When a comparison follows, the raw value is kept so it is rounded only once, after the
        // comparison; otherwise, with scale 2, 1/3 is stored as 0.33.
        newRow.set(grouperIndexes.length, value == null || exact ? value : value.setScale(scale, RoundingMode.HALF_UP));
        return newRow;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
