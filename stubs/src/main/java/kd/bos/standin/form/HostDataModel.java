// Stand-in for the Kingdee Cosmic platform: the console host's data model of a form: one DynamicObject of the form's entity type.
package kd.bos.standin.form;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.TextProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A field key names a header field or a field of an entry (nested entries too); without a row, an entry field is
 * read and written in the entry's current row (the last one created or selected). setValue fires propertyChanged
 * on the form's plug-ins when the value really changes, except between beginInit() and endInit().
 */
public class HostDataModel extends AbstractFormDataModel {

    private final HostView view;
    private MainEntityType type;
    private DynamicObject data;
    private boolean changed;
    private int initLevel;
    private final Map<String, Integer> currentRows = new HashMap<>();

    HostDataModel(HostView view, MainEntityType type) {
        this.view = view;
        this.type = type;
    }

    void setEntityType(MainEntityType newType) {
        this.type = newType;
    }

    /** The new data: what a plug-in's createNewData gave, otherwise a new object with the fields' defaults (and an entry's "rows" default rows). */
    void create(Object given) {
        data = given instanceof DynamicObject ? (DynamicObject) given : withDefaults(new DynamicObject(type));
        currentRows.clear();
        JSONObject entries = view.json.getJSONObject("entries");
        for (String entry : entries == null || given instanceof DynamicObject ? new HashSet<String>() : entries.keySet()) {
            for (int i = entries.getJSONObject(entry).getIntValue("rows"); i > 0; i--) {
                data.getDynamicObjectCollection(entry).add(withDefaults(new DynamicObject(
                        data.getDynamicObjectCollection(entry).getDynamicObjectType())));
            }
        }
    }

    /** As the platform's new data: the fields' default values, and empty text in the text and combo fields without one. */
    private static DynamicObject withDefaults(DynamicObject object) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if ((property instanceof TextProp || property instanceof ComboProp) && object.get(property) == null) {
                object.set(property, "");
            }
        }
        return object;
    }

    void load(Object pk) {
        Object key = type.getPrimaryKey().getPropertyType() == Long.class ? Long.valueOf(pk.toString()) : pk.toString();
        DynamicObject[] loaded = BusinessDataServiceHelper.load(new Object[] {key}, type);
        if (loaded.length == 0) {
            throw new IllegalArgumentException(type.getName() + " has no row with id " + pk);
        }
        data = loaded[0];
        currentRows.clear();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public boolean isDataLoaded() {
        return data != null;
    }

    // ---- fields

    /** The property of a field key (header first, then the entries). */
    IDataEntityProperty property(String key) {
        IDataEntityProperty property = type.findProperty(key);
        if (property == null) {
            throw new IllegalArgumentException(type.getName() + " has no field " + key);
        }
        return property;
    }

    /** The entry that holds the property, or null for a header field. */
    private String entryOf(IDataEntityProperty property) {
        IDataEntityType owner = property.getParent();
        return owner == null || owner == type || owner.getName().equals(type.getName()) ? null : owner.getName();
    }

    /** The object holding the field in that row (row < 0: the current row), or null when the entry has no such row. */
    private DynamicObject owner(IDataEntityProperty property, int row) {
        String entry = entryOf(property);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = entryRows(entry);
        int index = row >= 0 ? row : getEntryCurrentRowIndex(entry);
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        IDataEntityProperty property = property(key);
        if (row >= 0 && property == type.getPrimaryKey()) {
            // a row names an entry's row: the key of an entry (the header has no rows)
            for (IDataEntityProperty child : type.getProperties()) {
                if (child instanceof ICollectionProperty && ((ICollectionProperty) child).getItemType() instanceof EntityType
                        && ((EntityType) ((ICollectionProperty) child).getItemType()).getProperty(key) != null) {
                    property = ((EntityType) ((ICollectionProperty) child).getItemType()).getProperty(key);
                    break;
                }
            }
        }
        DynamicObject owner = owner(property, row);
        return owner == null ? null : owner.get(property);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty property = property(key);
        String entry = entryOf(property);
        DynamicObject owner = owner(property, row);
        if (owner == null) {
            throw new IndexOutOfBoundsException("entry " + entry + " of " + type.getName() + " has no row " + row);
        }
        Object oldValue = owner.get(property);
        if (oldValue instanceof DynamicObjectCollection) {
            DynamicObjectCollection oldRows = (DynamicObjectCollection) oldValue;
            oldValue = new DynamicObjectCollection(oldRows.getDynamicObjectType(), null, oldRows);
        }
        Object old = snapshot(oldValue);
        if (property instanceof MulBasedataProp) {
            setMulBasedata((MulBasedataProp) property, owner, value);
        } else {
            owner.set(property, coerce(property, value));
        }
        Object now = owner.get(property);
        if (same(old, snapshot(now))) {
            return;
        }
        changed = true;
        if (initLevel <= 0) {
            int index = entry == null ? 0 : row >= 0 ? row : getEntryCurrentRowIndex(entry);
            PropertyChangedArgs args = new PropertyChangedArgs(this, property,
                    new ChangeData[] {new ChangeData(index, owner, oldValue, now)});
            view.each(plugin -> plugin.propertyChanged(args));
        }
    }

    private static void setMulBasedata(MulBasedataProp property, DynamicObject owner, Object value) {
        DynamicObjectCollection rows = (DynamicObjectCollection) owner.get(property);
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            items.addAll(Arrays.asList((Object[]) value));
        } else if (value != null) {
            items.add(value);
        }
        rows.clear();
        for (Object item : items) {
            if (item == null || "".equals(item)) {
                continue;
            }
            Object ref = item;
            if (item instanceof DynamicObject && ((DynamicObject) item).getDynamicObjectType().getProperty("fbasedataid") != null) {
                ref = ((DynamicObject) item).get("fbasedataid");
            }
            rows.addNew().set(property.getRefBaseProp(), ref);
        }
    }

    /** What a value is compared by: the ids of base data (single or multiple), the text of a multi-language text. */
    private static Object snapshot(Object value) {
        if (value instanceof DynamicObject) {
            return "#" + ((DynamicObject) value).getPkValue();
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> ids = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                Object ref = row.getDynamicObjectType().getProperty("fbasedataid") != null ? row.get("fbasedataid") : row;
                ids.add(ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref);
            }
            return ids;
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if ((a == null || "".equals(a)) && (b == null || "".equals(b))) {
            return true;
        }
        return Objects.equals(a, b);
    }

    /** A value as the property holds it: base data by its id (or object), numbers, booleans and dates from text. */
    static Object coerce(IDataEntityProperty property, Object value) {
        if (value == null) {
            return null;
        }
        if (property instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                return value;
            }
            String text = value.toString().trim();
            if (text.isEmpty() || "0".equals(text)) {
                return null;
            }
            IDataEntityProperty refId = ((BasedataProp) property).getRefIdProp();
            return refId != null && refId.getPropertyType() == Long.class ? (Object) Long.valueOf(new BigDecimal(text).longValue())
                    : text;
        }
        Class<?> target = property.getPropertyType();
        String text = value instanceof String ? ((String) value).trim() : null;
        if (target == Long.class || target == long.class) {
            return value instanceof Number ? (Object) ((Number) value).longValue()
                    : text != null ? (Object) (text.isEmpty() ? 0L : new BigDecimal(text).longValue()) : value;
        }
        if (target == Integer.class || target == int.class) {
            return value instanceof Number ? (Object) ((Number) value).intValue()
                    : text != null ? (Object) (text.isEmpty() ? 0 : new BigDecimal(text).intValue()) : value;
        }
        if (target == BigDecimal.class) {
            return value instanceof Number ? new BigDecimal(value.toString())
                    : text != null ? (text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text)) : value;
        }
        if (target == Boolean.class || target == boolean.class) {
            return value instanceof Number ? (Object) (((Number) value).intValue() != 0)
                    : text != null ? (Object) ("1".equals(text) || "true".equalsIgnoreCase(text)) : value;
        }
        if (target == Date.class && text != null) {
            return text.isEmpty() ? null : date(text);
        }
        if (target == String.class && !(value instanceof String)) {
            return value.toString();
        }
        return value;
    }

    private static Date date(String text) {
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + text + " (yyyy-MM-dd [HH:mm:ss])");
    }

    // ---- entries

    /** The type holding the entry's collection property: the main type for a top-level entry. */
    private EntityType entryOwner(String entryKey) {
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity.getProperty(entryKey) instanceof ICollectionProperty) {
                return entity;
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no entry " + entryKey);
    }

    /** The rows of an entry; a sub-entry's rows are those of its parent entry's current row. */
    private DynamicObjectCollection entryRows(String entryKey) {
        EntityType owner = entryOwner(entryKey);
        DynamicObject holder;
        if (owner == type || owner.getName().equals(type.getName())) {
            holder = data;
        } else {
            DynamicObjectCollection parentRows = entryRows(owner.getName());
            int index = getEntryCurrentRowIndex(owner.getName());
            holder = index >= 0 && index < parentRows.size() ? parentRows.get(index) : null;
        }
        if (holder == null) {
            DynamicObjectType itemType = (DynamicObjectType) ((ICollectionProperty) owner.getProperty(entryKey)).getItemType();
            return new DynamicObjectCollection(itemType, null);
        }
        return holder.getDynamicObjectCollection(entryKey);
    }

    void setCurrentRow(String entryKey, int row) {
        if (row < 0 || row >= entryRows(entryKey).size()) {
            throw new IndexOutOfBoundsException("entry " + entryKey + " has no row " + row);
        }
        currentRows.put(entryKey, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return entryRows(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return entryRows(entryKey).size();
    }

    /** The focused row: the last created or selected one, the first by default; -1 when the entry is empty. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = entryRows(entryKey).size();
        if (size == 0) {
            return -1;
        }
        int row = currentRows.getOrDefault(entryKey, 0);
        return Math.min(Math.max(row, 0), size - 1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return entryRows(entryKey).get(row);
    }

    @Override
    public DynamicObject getEntryEntity(String entryKey, int row) {
        return entryRows(entryKey).get(row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return insertEntryRow(entryKey, entryRows(entryKey).size());
    }

    /**
     * Unlike the platform's model, which raises the plug-ins' row-adding events (such as
     * afterAddRow) when a row is created or inserted, this stub adds the row, renumbers "seq" and
     * moves the current row to it, with no row event at all.
     */
    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = entryRows(entryKey);
        int index = Math.max(0, Math.min(row, rows.size()));
        rows.add(index, withDefaults(new DynamicObject(rows.getDynamicObjectType())));
        renumber(rows);
        currentRows.put(entryKey, index);
        changed = true;
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** New rows holding the setter's values (set without property-changed events). */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = new int[values.getCount()];
        initLevel++;
        try {
            for (int i = 0; i < rows.length; i++) {
                rows[i] = createNewEntryRow(entryKey);
                for (String field : values.getFields()) {
                    setValue(field, values.getValue(field, i), rows[i]);
                }
            }
        } finally {
            initLevel--;
        }
        return rows;
    }

    /**
     * Unlike the platform's model, which raises the plug-ins' row-deleting events (such as
     * afterDeleteRow), this stub removes the rows with no event; it takes the indexes from highest
     * to lowest so earlier removals don't shift later ones, and it skips any index that is out of
     * range.
     */
    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection entryRows = entryRows(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < entryRows.size()) {
                entryRows.remove(sorted[i]);
            }
        }
        renumber(entryRows);
        changed = true;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = entryRows(entryKey);
        if (!rows.isEmpty()) {
            rows.clear();
            changed = true;
        }
        currentRows.remove(entryKey);
    }

    private static void renumber(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType().getProperty("seq") == null) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    // ---- state

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.changed = dataChanged;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    /** The calls balance: a plug-in may end the init it is called in (endInit, setValue, beginInit) outside of one. */
    @Override
    public void endInit() {
        initLevel--;
    }
}
