// Stand-in for the Kingdee Cosmic platform: event args when a list's filter panel initializes.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private final Map<String, FilterColumn> filterColumns;

    public FilterContainerInitArgs(Object source, Map<String, FilterColumn> filterColumns) {
        super(source);
        this.filterColumns = filterColumns;
    }

    /** The panel's column for this field, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        return filterColumns.get(fieldName);
    }
}
