/*
 * Within each group of rows, finds the summary row, whose id equals its execparentbillid, and
 * recomputes its ordinary measures as the sum over the group's detail rows. The constructor
 * resolves the id, parent id and measure indexes once. reduce copies each row into an array, emits
 * the summary row first and the detail rows after it, and leaves the row structure unchanged.
 */
package kd.macc.faf.datareview.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Collector;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 处理过程：按汇总数据（execparentbillid）分组，汇总行（id = execparentbillid）的普通度量按本次执行的明细行重新合计，
 * 输出汇总行与其明细行，行结构不变
 */
public class RecalculateMeaReduceGroupFunc extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta rowMeta;

    private final int idIndex;

    private final int parentIdIndex;

    /** 普通度量字段索引 */
    private final int[] ordMeasureIndexes;

    public RecalculateMeaReduceGroupFunc(RowMeta rowMeta, Map<String, Integer> ordMeasureMap) {
        this.rowMeta = rowMeta;
        this.idIndex = rowMeta.getFieldIndex("id");
        this.parentIdIndex = rowMeta.getFieldIndex("execparentbillid");
        // Only the keys of the measure map are used; each key is resolved to a field index here.
        this.ordMeasureIndexes = ordMeasureMap.keySet().stream().mapToInt(rowMeta::getFieldIndex).toArray();
    }

    @Override
    public void reduce(Iterable<Row> rows, Collector collector) {
        int fieldCount = rowMeta.getFieldCount();
        Object[] summaryRow = null;
        List<Object[]> detailRows = new ArrayList<>(16);
        // Each sum stays null until its measure sees its first non-null value, which lets an
        // all-null measure be told apart from a total of zero.
        BigDecimal[] sums = new BigDecimal[ordMeasureIndexes.length];
        for (Row row : rows) {
            // Each row is copied into a new array because the arrays themselves are what get
            // collected.
            Object[] values = new Object[fieldCount];
            for (int i = 0; i < fieldCount; i++) {
                values[i] = row.get(i);
            }
            Long id = row.getLong(idIndex);
            // If more than one row matches, the last one read becomes the summary row.
            if (id != null && id.equals(row.getLong(parentIdIndex))) {
                // 汇总行：汇总表的行以自身id作为execparentbillid
                summaryRow = values;
                continue;
            }
            // 明细行：累加普通度量
            for (int i = 0; i < ordMeasureIndexes.length; i++) {
                BigDecimal value = row.getBigDecimal(ordMeasureIndexes[i]);
                if (value != null) {
                    // Null detail values are skipped; for example, 10, null and 5 sum to 15.
                    sums[i] = sums[i] == null ? value : sums[i].add(value);
                }
            }
            detailRows.add(values);
        }
        if (summaryRow != null) {
            // A summary row with no detail rows keeps its original values, while an all-null
            // measure under existing details becomes 0.
            if (!detailRows.isEmpty()) {
                for (int i = 0; i < ordMeasureIndexes.length; i++) {
                    summaryRow[ordMeasureIndexes[i]] = sums[i] == null ? BigDecimal.ZERO : sums[i];
                }
            }
            // The summary row is emitted before its details; a group with no summary row emits
            // only its detail rows.
            collector.collect(summaryRow);
        }
        for (Object[] detailRow : detailRows) {
            collector.collect(detailRow);
        }
    }

    @Override
    public RowMeta getResultRowMeta() {
        return rowMeta;
    }
}
