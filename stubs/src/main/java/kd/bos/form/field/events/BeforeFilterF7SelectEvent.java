// Stand-in for the Kingdee Cosmic platform: event before a filter panel's base-data picker opens.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {

    private final String fieldName;
    private final String refEntityId;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private long useOrgId;

    public BeforeFilterF7SelectEvent(Object source, String fieldName, String refEntityId) {
        super(source);
        this.fieldName = fieldName;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The base-data entity the picker lists. */
    public String getRefEntityId() {
        return refEntityId;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** The filters the picker applies; plug-ins add to this list. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    /** The same list as getCustomQFilters(). */
    public List<QFilter> getQfilters() {
        return customQFilters;
    }

    /** The organization whose data the picker shows. */
    public long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }
}
