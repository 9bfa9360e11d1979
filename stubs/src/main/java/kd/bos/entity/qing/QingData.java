// Stand-in for the Kingdee Cosmic platform: rows handed to a Qing analysis.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QingData {

    private List<Object[]> rows = new ArrayList<>();
    /** Column key to its index in each row. */
    private Map<String, Integer> dataindex = new HashMap<>();

    public List<Object[]> getRows() {
        return rows;
    }

    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }

    public Map<String, Integer> getDataindex() {
        return dataindex;
    }

    public void setDataindex(Map<String, Integer> dataindex) {
        this.dataindex = dataindex;
    }
}
