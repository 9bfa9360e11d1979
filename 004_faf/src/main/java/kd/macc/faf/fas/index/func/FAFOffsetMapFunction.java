/*
 * Rewrites one long column of each row in place through linkMap and leaves the layout unchanged,
 * so the result meta is the source meta.
 */
package kd.macc.faf.fas.index.func;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;

/**
 * 按 linkMap 替换偏移字段的值, 无对应值时置为 0
 */
public class FAFOffsetMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private final int offsetFieldIndex;
    private final Map<Long, Long> linkMap;
    public FAFOffsetMapFunction(RowMeta rowMeta, String offsetField, Map<Long, Long> linkMap) {
        super.setSourceRowMeta(rowMeta);
        // The field index is resolved once from its name, at construction.
        this.offsetFieldIndex = rowMeta.getFieldIndex(offsetField);
        this.linkMap = linkMap;
    }

    @Override
    public RowX map(RowX row) {
        // A value with no key in linkMap becomes 0. With {5 -> 4}, the value 5 becomes 4 and 7
        // becomes 0.
        row.set(offsetFieldIndex, linkMap.getOrDefault(row.getLong(offsetFieldIndex), 0L));
        return row;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return getSourceRowMeta();
    }
}
