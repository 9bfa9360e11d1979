// Stand-in for the Kingdee Cosmic platform: the filter values of a report query.
package kd.bos.entity.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class FilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, FilterItemInfo> filterItems = new LinkedHashMap<>();
    private List<QFilter> qFilters = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        filterItems.put(propName, new FilterItemInfo(propName, value));
    }

    /** The filter item of this field, or null. */
    public FilterItemInfo getFilterItem(String propName) {
        return filterItems.get(propName);
    }

    public List<FilterItemInfo> getFilterItems() {
        return new ArrayList<>(filterItems.values());
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
