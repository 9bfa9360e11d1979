/*
 * Takes rows that join current-period values with year-over-year and period-over-period values,
 * and replaces those value columns with the requested comparison columns. The constructor locates
 * the three value fields, keeps every other field as a group field, and appends one BigDecimal
 * field for each distinct comparison type. map then fills those columns in the same order, using
 * amount and rate, and rounds each result HALF_UP to the index scale.
 */
package kd.macc.faf.fas.index.func;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.fas.enums.FAFComparisonEnum;
import kd.macc.faf.fas.enums.FAFComparisonMetaEnum;
import kd.macc.faf.fas.index.IComparison;

/**
 * 本期与往期(同比/环比)结果拼接后, 按值类型计算比较字段
 * <pre>
 *     输入: 分组字段 + 本期(_index_) + 同比往期(_yoy_) / 环比往期(_qoq_)
 *     输出: 分组字段 + 按值类型顺序的比较字段(_c00_ 原值, _c01_ 同比增长率, _c02_ 同比增长额, _c03_ 环比增长率, _c04_ 环比增长额)
 *     增长额 = 本期 - 往期; 增长率(%) = (本期 - 往期) / |往期| * 100, 往期为空或 0 时增长率为空; 空值按 0 计算增长额
 *     比较字段按指标精度四舍五入, 增长率以百分数表示, 精度才有意义(如精度 0 时 25%, 而非比例 0.25 舍入为 0)
 * </pre>
 */
public class FAFComparisonMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private static final BigDecimal ONE_HUNDRED = BigDecimal.valueOf(100);
    private final RowMeta newRowMeta;
    /** 保留的字段(分组字段)下标 */
    private final int[] keepIndexes;
    private final FAFComparisonEnum[] comparisons;
    private final int currIndex;
    private final int yoyIndex;
    private final int qoqIndex;
    private final int scale;

    public FAFComparisonMapFunction(RowMeta rowMeta, IComparison comparison) {
        super.setSourceRowMeta(rowMeta);
        // The current-period field is looked up without the false flag, while the yoy and qoq
        // lookups pass false and are treated as absent when the index is negative.
        currIndex = rowMeta.getFieldIndex(comparison.getFieldName(FAFComparisonMetaEnum.NONE.getPrefix()));
        yoyIndex = rowMeta.getFieldIndex(comparison.getFieldName(FAFComparisonMetaEnum.YOY.getPrefix()), false);
        qoqIndex = rowMeta.getFieldIndex(comparison.getFieldName(FAFComparisonMetaEnum.QOQ.getPrefix()), false);
        scale = comparison.getScale();

        // distinct keeps one column per comparison type, in the order of first appearance, even if
        // a type is listed twice.
        comparisons = comparison.getComparisonTypeList().stream()
                .map(FAFComparisonEnum::getEnum)
                .distinct()
                .toArray(FAFComparisonEnum[]::new);

        List<Integer> keeps = new ArrayList<>();
        List<Field> newFields = new ArrayList<>();
        Field[] fields = rowMeta.getFields();
        for (int i = 0; i < fields.length; i++) {
            // Every field other than the three value fields is kept in input order, so map writes
            // the kept fields first and the comparisons after them.
            if (i != currIndex && i != yoyIndex && i != qoqIndex) {
                keeps.add(i);
                newFields.add(fields[i].copy());
            }
        }
        keepIndexes = keeps.stream().mapToInt(Integer::intValue).toArray();
        for (FAFComparisonEnum comparisonEnum : comparisons) {
            newFields.add(new Field(comparisonEnum.getFiledName(), DataType.BigDecimalType));
        }
        newRowMeta = new RowMeta(newFields.toArray(new Field[0]));
    }

    @Override
    public RowX map(RowX row) {
        RowX newRow = new RowX(newRowMeta.getFieldCount());
        for (int i = 0; i < keepIndexes.length; i++) {
            newRow.set(i, row.get(keepIndexes[i]));
        }
        BigDecimal curr = row.getBigDecimal(currIndex);
        // A missing previous-period column acts like a null value: rates become null and amounts
        // treat the previous value as 0.
        BigDecimal yoy = yoyIndex < 0 ? null : row.getBigDecimal(yoyIndex);
        BigDecimal qoq = qoqIndex < 0 ? null : row.getBigDecimal(qoqIndex);
        int pos = keepIndexes.length;
        for (FAFComparisonEnum comparisonEnum : comparisons) {
            BigDecimal value;
            switch (comparisonEnum) {
                case C_01:
                    value = rate(curr, yoy);
                    break;
                case C_02:
                    value = amount(curr, yoy);
                    break;
                case C_03:
                    value = rate(curr, qoq);
                    break;
                case C_04:
                    value = amount(curr, qoq);
                    break;
                // The default branch outputs the current value itself, which covers the
                // original-value type.
                default:
                    value = curr;
                    break;
            }
            // For example, with scale 2 the value 12.345 is stored as 12.35, and a null value
            // stays null.
            newRow.set(pos++, value == null ? null : value.setScale(scale, RoundingMode.HALF_UP));
        }
        return newRow;
    }

    /**
     * 增长额
     */
    private BigDecimal amount(BigDecimal curr, BigDecimal pre) {
        // Nulls count as 0, so a current value of 50 with no previous value gives 50.
        return nvl(curr).subtract(nvl(pre));
    }

    /**
     * 增长率(百分数)
     */
    private BigDecimal rate(BigDecimal curr, BigDecimal pre) {
        // A null or zero previous value has no meaningful rate, so null is returned.
        if (pre == null || pre.signum() == 0) {
            return null;
        }
        // Dividing by the absolute previous value keeps the sign of the change; 125 against 100
        // gives 25, and -50 against -100 gives 50.
        return nvl(curr).subtract(pre).multiply(ONE_HUNDRED).divide(pre.abs(), MathContext.DECIMAL128);
    }

    private BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return newRowMeta;
    }
}
