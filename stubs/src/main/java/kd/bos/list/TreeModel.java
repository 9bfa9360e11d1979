// Stand-in for the Kingdee Cosmic platform: the model of a tree list's group tree.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class TreeModel {

    private final List<QFilter> treeFilter = new ArrayList<>();

    /** Filters on the tree's group entity. */
    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }
}
