// Stand-in for the Kingdee Cosmic platform: the filter panel of a report.
package kd.bos.report.filter;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class ReportFilter extends Control {

    private boolean searchRequested;

    /** Loads the user's default filter scheme; the console host keeps no saved schemes. */
    public void loadDefaultScheme() {
    }

    /** The panel's header field values, as a filter scheme saves them. */
    public Map<String, Object> getSchemeValues() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (IDataEntityProperty property : getModel().getDataEntity().getDynamicObjectType().getProperties()) {
            if (!(property instanceof ICollectionProperty)) {
                values.put(property.getName(), getModel().getValue(property.getName()));
            }
        }
        return values;
    }

    public void setSchemeValues(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            getModel().setValue(entry.getKey(), entry.getValue());
        }
    }

    /** Asks the report to run its query, as the panel's search button does. */
    public void search() {
        searchRequested = true;
    }

    public boolean isSearchRequested() {
        return searchRequested;
    }

    public void setSearchRequested(boolean searchRequested) {
        this.searchRequested = searchRequested;
    }
}
