/*
 * Averages the non-null values of one measure field within each group. Each output row holds the
 * group fields followed by a single BigDecimal field named by fieldName. The constructor resolves
 * the group and measure indexes against the input row meta once, and reduce reuses them for every
 * group.
 */
package kd.macc.faf.fas.index.func;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.macc.faf.fas.index.IAggregateProcess;

/**
 * 按分组求度量字段的平均值（忽略空值）, 结果为: 分组字段 + 平均值字段
 */
public class FAFAvgReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;
    private final RowMeta resultRowMeta;
    private final int[] grouperIndexes;
    private final int measureIndex;

    public FAFAvgReduceFunction(RowMeta rowMeta, IAggregateProcess process, String fieldName) {
        String[] grouper = process.grouper();
        grouperIndexes = new int[grouper.length];
        Field[] newFields = new Field[grouper.length + 1];
        for (int i = 0; i < grouper.length; i++) {
            grouperIndexes[i] = rowMeta.getFieldIndex(grouper[i]);
            // Group fields are copied from the input meta, so the output keeps their original
            // types.
            newFields[i] = rowMeta.getField(grouperIndexes[i]).copy();
        }
        newFields[grouper.length] = new Field(fieldName, DataType.BigDecimalType);
        measureIndex = rowMeta.getFieldIndex(process.getAggmeasure());
        resultRowMeta = new RowMeta(newFields);
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        RowX first = null;
        BigDecimal sum = BigDecimal.ZERO;
        long count = 0;
        for (RowX row : rows) {
            // Group values are taken from the first row, since every row in a group shares them.
            if (first == null) {
                first = row;
            }
            BigDecimal value = row.getBigDecimal(measureIndex);
            // Nulls are left out of both the sum and the count, so the values 10, null and 20
            // average to 15, not 10.
            if (value != null) {
                sum = sum.add(value);
                count++;
            }
        }
        // An empty group produces no output row.
        if (first == null) {
            return;
        }
        RowX newRow = new RowX(resultRowMeta.getFieldCount());
        for (int i = 0; i < grouperIndexes.length; i++) {
            newRow.set(i, first.get(grouperIndexes[i]));
        }
        newRow.set(grouperIndexes.length,
                count == 0 ? null : sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL128));
        collector.collect(newRow);
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
