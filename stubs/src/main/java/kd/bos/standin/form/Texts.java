// Stand-in for the Kingdee Cosmic platform: how the console host prints values, rows and control states.
package kd.bos.standin.form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.FieldEdit;
import kd.bos.standin.meta.FilterFields;

public final class Texts {

    private Texts() {
    }

    /** A value as the user reads it: base data as "number [id]", texts of the current language, plain numbers. */
    public static String value(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            DynamicObjectType type = object.getDynamicObjectType();
            if (type.getProperty("fbasedataid") != null) {
                return value(object.get("fbasedataid"));
            }
            Object number = type.getProperty("number") != null ? object.get("number") : null;
            return number == null || number.toString().isEmpty() ? "#" + object.getPkValue()
                    : number + " [" + object.getPkValue() + "]";
        }
        if (value instanceof DynamicObjectCollection) {
            List<String> items = new ArrayList<>();
            ((DynamicObjectCollection) value).forEach(row -> items.add(value(row)));
            return "[" + join(items, ", ") + "]";
        }
        if (value instanceof LocaleString) {
            return value.toString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Object[]) {
            List<String> items = new ArrayList<>();
            for (Object item : (Object[]) value) {
                items.add(value(item));
            }
            return "[" + join(items, ", ") + "]";
        }
        try {
            // a bean without a text of its own shows its properties
            return value.getClass().getMethod("toString").getDeclaringClass() == Object.class ? JSON.toJSONString(value) : value.toString();
        } catch (NoSuchMethodException e) {
            return value.toString();
        }
    }

    public static String join(Collection<?> items, String separator) {
        StringJoiner joiner = new StringJoiner(separator);
        items.forEach(item -> joiner.add(String.valueOf(item)));
        return joiner.toString();
    }

    /** The "<key>_id" property kept beside a base-data field. */
    static boolean isIdCompanion(DynamicObjectType type, IDataEntityProperty property) {
        String name = property.getName();
        return name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp;
    }

    /** The columns a list shows: number and name (and the id), or the first plain fields of an entity without them. */
    public static String listColumns(DynamicObjectType type) {
        List<String> columns = new ArrayList<>();
        for (String name : new String[] {"number", "name"}) {
            if (type.getProperty(name) != null) {
                columns.add(name);
            }
        }
        if (columns.isEmpty()) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (columns.size() < 4 && property != type.getPrimaryKey() && !(property instanceof ICollectionProperty)
                        && !(property instanceof BasedataProp)) {
                    columns.add(property.getName());
                }
            }
        }
        columns.add("id");
        return join(columns, ",");
    }

    /** A flat row as "field=value ..." (the id last). */
    public static String row(DynamicObject row) {
        StringJoiner joiner = new StringJoiner("  ");
        for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
            joiner.add(property.getName() + "=" + value(row.get(property)));
        }
        return joiner.toString();
    }

    /** Data a form returned: rows (entry rows too) one a line, others as values. */
    static String returned(Object data) {
        if (data instanceof DynamicObjectCollection && !((DynamicObjectCollection) data).isEmpty()
                && ((DynamicObjectCollection) data).get(0).getDynamicObjectType().getProperty("fbasedataid") == null) {
            List<String> rows = new ArrayList<>();
            ((DynamicObjectCollection) data).forEach(row -> rows.add("\n  " + row(row)));
            return ((DynamicObjectCollection) data).size() + " row(s)" + join(rows, "");
        }
        return value(data);
    }

    /** What a control shows beyond its field's value, or null. */
    static String controlState(Control control) {
        if (control instanceof Label) {
            return ((Label) control).getText() == null ? null : "text \"" + ((Label) control).getText() + "\"";
        }
        if (control instanceof TreeView) {
            TreeView tree = (TreeView) control;
            return tree.getNodes().size() + " node(s)" + (tree.getTreeState().getCheckedNodeIds().isEmpty() ? ""
                    : ", checked " + tree.getTreeState().getCheckedNodeIds());
        }
        if (control instanceof FilterGrid) {
            FilterGrid grid = (FilterGrid) control;
            FilterCondition condition = grid.getFilterGridState().getFilterCondition();
            return condition.getFilterRow().isEmpty() ? null : grid.getEntityNumber() == null
                    ? condition.getFilterRow().size() + " filter row(s)"
                    : "filter \"" + FilterFields.describe(EntityMetadataCache.getDataEntityType(grid.getEntityNumber()), condition) + "\"";
        }
        if (control instanceof ProgressBar) {
            ProgressBar bar = (ProgressBar) control;
            return (bar.isRunning() ? "running" : "stopped") + " at " + bar.getPercent() + "%";
        }
        if (control instanceof EntryGrid) {
            int[] rows = ((EntryGrid) control).getSelectRows();
            return rows.length == 0 ? null : "selected rows " + java.util.Arrays.toString(rows);
        }
        if (control instanceof FieldEdit) {
            FieldEdit field = (FieldEdit) control;
            IDataEntityProperty property = field.getProperty();
            String caption = field.getCaption() == null ? null : field.getCaption().toString();
            String original = property == null || property.getDisplayName() == null ? null : property.getDisplayName().toString();
            return caption != null && !caption.equals(original) ? "caption \"" + caption + "\"" : null;
        }
        return null;
    }
}
