// Stand-in for the Kingdee Cosmic platform: a list of DynamicObjects of one item type (entry rows, query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType dynamicObjectType;
    private Object parent;
    private final List<DynamicObject> deleteRows = new ArrayList<>();

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        this.dynamicObjectType = dynamicObjectType;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent, Collection<DynamicObject> rows) {
        this(dynamicObjectType, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    /** Creates a row of the item type, appends it and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        super.add(index, row);
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        removed(row);
        return row;
    }

    @Override
    public boolean remove(Object row) {
        boolean found = super.remove(row);
        if (found) {
            removed((DynamicObject) row);
        }
        return found;
    }

    @Override
    public void clear() {
        forEach(this::removed);
        super.clear();
    }

    private void removed(DynamicObject row) {
        if (row != null && row.getDataEntityState().getFromDatabase()) {
            deleteRows.add(row);
        }
    }

    /** The rows loaded from the database that were removed since. */
    public List<DynamicObject> getDeleteRows() {
        return deleteRows;
    }

    /** The rows not loaded from the database (added since). */
    public List<DynamicObject> getInsertRows() {
        return stream().filter(row -> !row.getDataEntityState().getFromDatabase()).collect(Collectors.toList());
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject row : rows) {
            add(row);
        }
        return !rows.isEmpty();
    }
}
