// Stand-in for the Kingdee Cosmic platform: turns a filter condition into QFilters.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final IFilterValueSetter valueSetter;
    private final IDataModel model;
    private QFilter qFilter;
    private FilterObject filterObject;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this(entityType, condition, new DefaultFilterValueSetter(), false, null);
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreIncompleteRows) {
        this(entityType, condition, new DefaultFilterValueSetter(), ignoreIncompleteRows, null);
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, IDataModel model) {
        this(entityType, condition, new DefaultFilterValueSetter(), false, model);
    }

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, IFilterValueSetter valueSetter,
            boolean ignoreIncompleteRows, IDataModel model) {
        this.entityType = entityType;
        this.condition = condition;
        this.valueSetter = valueSetter;
        this.model = model;
    }

    /** Builds the QFilter and the filter object from the condition's rows. */
    public void buildFilter(boolean withPermission) {
        throw new UnsupportedOperationException("stand-in: filter builder (compare-type catalog)");
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
