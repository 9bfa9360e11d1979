// Stand-in for the Kingdee Cosmic platform: selection and check state of a tree.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeState {

    private final List<Map<String, Object>> selectedNodes = new ArrayList<>();
    private final List<String> checkedNodeIds = new ArrayList<>();

    /** The selected nodes, each a map holding at least "id", "parentid" and "text". */
    public List<Map<String, Object>> getSelectedNodes() {
        return selectedNodes;
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }
}
