// Stand-in for the Kingdee Cosmic platform: rows in memory with their RowMeta, the value the Algo engine computes on.
package kd.bos.standin.algo;

import java.util.List;

import kd.bos.algo.RowMeta;

/** An immutable table: operations build new tables and never change the rows of another. */
final class Table {

    final RowMeta meta;
    final List<Object[]> rows;

    Table(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }
}
