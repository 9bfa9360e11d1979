/*
 * Wraps an algox MapFunction so it runs where a kd.bos.algo MapFunction is needed. The row's
 * values are placed in a RowX, passed to the wrapped map, and that result's values are returned;
 * the result meta is the wrapped function's.
 */
package kd.macc.faf.fas.index.func.algo;

import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algox.RowX;

public class FAFAdapterAlgoMapFunction extends MapFunction {

    private static final long serialVersionUID = 1L;
    private final kd.bos.algox.MapFunction func;

    public FAFAdapterAlgoMapFunction(kd.bos.algox.MapFunction func) {
        this.func = func;
    }

    public Object[] map(Row row) {
        return func.map(new RowX(((AbstractRow) row).values())).values();
    }

    public RowMeta getResultRowMeta() {
        return func.getResultRowMeta();
    }
}
