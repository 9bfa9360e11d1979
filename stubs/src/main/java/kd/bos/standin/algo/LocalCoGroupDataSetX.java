// Stand-in for the Kingdee Cosmic platform: an AlgoX co-group: the rows of both flows with equal keys, handed to a function.
package kd.bos.standin.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.CoGroupDataSetX;
import kd.bos.algox.CoGroupFunction;

/** Keys in the order they first appear on the left, then the keys only the right has. */
class LocalCoGroupDataSetX extends LocalDataSetX implements CoGroupDataSetX {

    private final LocalDataSetX left;
    private final LocalDataSetX right;
    private final CoGroupFunction function;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();

    LocalCoGroupDataSetX(LocalDataSetX left, LocalDataSetX right, CoGroupFunction function) {
        super(left.session, null, null);
        this.left = left;
        this.right = right;
        this.function = function;
    }

    @Override
    public CoGroupDataSetX on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    @Override
    public RowMeta getRowMeta() {
        return function.getResultRowMeta();
    }

    @Override
    Table compute(LocalJobSession.Run run) {
        Table l = left.table(run);
        Table r = right.table(run);
        LinkedHashMap<RowKey, List<Object[]>> leftGroups =
                Relations.group(l.rows, Relations.indexes(l.meta, leftKeys.toArray(new String[0])));
        LinkedHashMap<RowKey, List<Object[]>> rightGroups =
                Relations.group(r.rows, Relations.indexes(r.meta, rightKeys.toArray(new String[0])));
        Set<RowKey> keys = new LinkedHashSet<>(leftGroups.keySet());
        keys.addAll(rightGroups.keySet());
        List<Object[]> out = new ArrayList<>();
        for (RowKey key : keys) {
            function.coGroup(LocalDataSetX.rowXs(leftGroups.getOrDefault(key, Collections.emptyList())),
                    LocalDataSetX.rowXs(rightGroups.getOrDefault(key, Collections.emptyList())),
                    row -> out.add(row.values().clone()));
        }
        return new Table(getRowMeta(), out);
    }
}
