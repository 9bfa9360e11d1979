// Stand-in for the Kingdee Cosmic platform: the filter fields of an entity (their compare types), filter conditions read from and written as text.
package kd.bos.standin.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;

/**
 * A filter field is a field key of the entity or of one of its entries, followed by properties of base data
 * ({@code account.number}); its full name carries the entry's name ({@code entries.account.number}). Its type is a
 * java.sql.Types code; its compare types (id, operator) depend on it: 67 =, 83 &lt;&gt;, 10 &gt;, 11 &gt;=, 12 &lt;,
 * 13 &lt;=, 17 IN, 18 NOT IN, 59 LIKE, 58 NOT LIKE, 37 is null, 9 is not null; dates: 67 =, 501 &lt;, 502 &gt;,
 * 1 BETWEEN, 21 today, 36 this month.
 */
public final class FilterFields {

    private static final Pattern LOGIC = Pattern.compile("\\s+(and|or)\\s+", Pattern.CASE_INSENSITIVE);

    private FilterFields() {
    }

    /** The filter field of that path, or null when the entity has no such field. */
    public static FilterField create(MainEntityType type, String path) {
        String[] keys = path.split("\\.");
        IDataEntityProperty property = type.findProperty(keys[0]);
        if (property == null || property instanceof ICollectionProperty) {
            return null;
        }
        List<String> entries = new ArrayList<>();
        for (IDataEntityType owner = property.getParent(); owner != null && !owner.getName().equals(type.getName());
                owner = owner.getParent()) {
            entries.add(0, owner.getName());
        }
        for (int i = 1; i < keys.length; i++) {
            if (!(property instanceof BasedataProp)) {
                return null;
            }
            property = ((BasedataProp) property).getComplexType().getProperties().get(keys[i]);
            if (property == null) {
                return null;
            }
        }
        FilterField field = new FilterField();
        field.setFieldName(path);
        field.setFullFieldName(entries.isEmpty() ? path : String.join(".", entries) + "." + path);
        int sqlType = sqlType(property);
        field.setFieldType(sqlType);
        field.setDefaultCompareTypeId("67");
        boolean list = property instanceof ComboProp;
        if (sqlType == 91) {
            add(field, "67", "等于", "EQUAL", "=", list);
            add(field, "501", "早于", "LESS", "<", list);
            add(field, "502", "晚于", "GREATER", ">", list);
            add(field, "1", "介于", "BETWEEN", "BETWEEN", list);
            constant(field, "21", "今天", "TODAY", 5);
            constant(field, "36", "本月", "THISMONTH", 5);
            return field;
        }
        add(field, "67", "等于", "EQUAL", "=", list);
        add(field, "83", "不等于", "NOTEQUAL", "<>", list);
        if (sqlType != -7) {
            if (sqlType == 12) {
                add(field, "59", "包含", "LIKE", "LIKE", false);
                add(field, "58", "不包含", "NOTLIKE", "NOT LIKE", false);
            } else {
                add(field, "10", "大于", "GREATER", ">", false);
                add(field, "11", "大于或等于", "GREATEROREQUAL", ">=", false);
                add(field, "12", "小于", "LESS", "<", false);
                add(field, "13", "小于或等于", "LESSOREQUAL", "<=", false);
            }
            add(field, "17", "包含任一", "IN", "IN", list);
            add(field, "18", "不包含任一", "NOTIN", "NOT IN", list);
        }
        constant(field, "37", "为空", "ISNULL", 0);
        constant(field, "9", "不为空", "NOTISNULL", 0);
        return field;
    }

    /** The field's value type as a java.sql.Types code (a base-data field: its id's). */
    private static int sqlType(IDataEntityProperty property) {
        if (property instanceof BasedataProp) {
            IDataEntityProperty refId = ((BasedataProp) property).getRefIdProp();
            return refId != null && refId.getPropertyType() == Long.class ? -5 : 12;
        }
        if (property instanceof ComboProp) {
            return 12;
        }
        if (property instanceof BooleanProp) {
            return -7;
        }
        if (property instanceof DateTimeProp) {
            return 91;
        }
        Class<?> type = property.getPropertyType();
        if (type == Long.class || type == long.class) {
            return -5;
        }
        if (type == Integer.class || type == int.class) {
            return 4;
        }
        if (type != null && Number.class.isAssignableFrom(type)) {
            return 3;
        }
        return 12;
    }

    private static void add(FilterField field, String id, String name, String value, String operate, boolean list) {
        CompareType type = new CompareType();
        type.setId(id);
        type.setName(name);
        type.setValue(value);
        type.setOperate(operate);
        type.setInputCtlType(list ? 1 : 0);
        field.getCompareTypes().add(type);
    }

    private static void constant(FilterField field, String id, String name, String value, int group) {
        CompareType type = new CompareType();
        type.setId(id);
        type.setName(name);
        type.setValue(value);
        type.setOperate(name);
        type.setGroupId(group);
        type.setNeedInput(false);
        field.getCompareTypes().add(type);
    }

    /**
     * Reads a condition written as rows "FIELD OPERATOR [VALUE[,VALUE...]]" joined by and/or, a row may open or close
     * brackets, e.g. {@code (debitlocal > 100 or creditlocal > 100) and account.number in 1001,1002}; the operator is
     * one of the field's (its sign, or its name: 为空, 今天...).
     */
    public static FilterCondition parse(MainEntityType type, String text) {
        FilterCondition condition = new FilterCondition();
        Matcher logic = LOGIC.matcher(text);
        int start = 0;
        while (start < text.length()) {
            boolean found = logic.find(start);
            String part = text.substring(start, found ? logic.start() : text.length()).trim();
            SimpleFilterRow row = row(type, part);
            if (found) {
                row.setLogic("or".equalsIgnoreCase(logic.group(1)) ? "1" : "0");
            }
            condition.getFilterRow().add(row);
            start = found ? logic.end() : text.length();
        }
        return condition;
    }

    private static SimpleFilterRow row(MainEntityType type, String part) {
        SimpleFilterRow row = new SimpleFilterRow();
        String text = part;
        StringBuilder left = new StringBuilder();
        while (text.startsWith("(")) {
            left.append('(');
            text = text.substring(1).trim();
        }
        StringBuilder right = new StringBuilder();
        while (text.endsWith(")")) {
            right.append(')');
            text = text.substring(0, text.length() - 1).trim();
        }
        row.setLeftBracket(left.toString());
        row.setRightBracket(right.toString());
        int space = text.indexOf(' ');
        String fieldName = space < 0 ? text : text.substring(0, space);
        String rest = space < 0 ? "" : text.substring(space + 1).trim();
        FilterField field = create(type, fieldName);
        if (field == null) {
            throw new IllegalArgumentException(type.getName() + " has no filter field " + fieldName);
        }
        CompareType compare = null;
        for (CompareType candidate : field.getCompareTypes()) {
            String operate = candidate.getOperate().toLowerCase(Locale.ROOT);
            String lower = rest.toLowerCase(Locale.ROOT);
            if ((lower.equals(operate) || lower.startsWith(operate + " ") || (!Character.isLetter(operate.charAt(0))
                    && lower.startsWith(operate) && !lower.startsWith(operate + "=") && !lower.startsWith(operate + ">")))
                    && (compare == null || operate.length() > compare.getOperate().length())) {
                compare = candidate;
            }
        }
        if (compare == null) {
            throw new IllegalArgumentException("no operator of " + fieldName + " at \"" + rest + "\" (the field takes: "
                    + operators(field) + ")");
        }
        row.setFieldName(fieldName);
        row.setCompareType(compare.getId());
        String values = rest.substring(compare.getOperate().length()).trim();
        if (compare.isNeedInput()) {
            for (String value : values.split(",")) {
                FilterValue filterValue = new FilterValue();
                filterValue.setValue(checked(field, unquote(value.trim())));
                row.getValue().add(filterValue);
            }
        }
        return row;
    }

    /** What the grid's input box of the field takes: a number for a number field, yyyy-MM-dd for a date. */
    private static String checked(FilterField field, String value) {
        int type = field.getFieldType();
        if ((type == 3 || type == 4 || type == -5) && !value.matches("[+-]?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException(field.getFieldName() + " takes a number, not \"" + value + "\"");
        }
        if (type == 91 && !value.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            throw new IllegalArgumentException(field.getFieldName() + " takes a date (yyyy-MM-dd), not \"" + value + "\"");
        }
        return value;
    }

    private static String unquote(String value) {
        if (value.length() > 1 && (value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\""))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static String operators(FilterField field) {
        List<String> operators = new ArrayList<>();
        field.getCompareTypes().forEach(type -> operators.add(type.getOperate()));
        return String.join(" ", operators);
    }

    /** The condition as the user reads it: field captions, compare names and values, 并且/或者 between rows. */
    public static String describe(MainEntityType type, FilterCondition condition) {
        StringBuilder text = new StringBuilder();
        SimpleFilterRow last = null;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            FilterField field = create(type, row.getFieldName());
            if (field == null) {
                throw new IllegalArgumentException(type.getName() + " has no filter field " + row.getFieldName());
            }
            CompareType compare = field.getCompareType(row.getCompareType());
            if (compare == null) {
                throw new IllegalArgumentException("the field " + row.getFieldName() + " has no compare type " + row.getCompareType());
            }
            if (last != null) {
                text.append("1".equals(last.getLogic()) ? " 或者 " : " 并且 ");
            }
            List<String> values = new ArrayList<>();
            row.getValue().forEach(value -> values.add(String.valueOf(value.getValue())));
            text.append(row.getLeftBracket()).append(caption(type, row.getFieldName())).append(' ').append(compare.getName());
            if (compare.isNeedInput()) {
                text.append(' ').append(String.join(",", values));
            }
            text.append(row.getRightBracket());
            last = row;
        }
        return text.toString();
    }

    /** The captions along the path (an entry's field after the entry's), joined by dots. */
    private static String caption(MainEntityType type, String path) {
        List<String> names = new ArrayList<>();
        IDataEntityProperty property = null;
        for (String key : path.split("\\.")) {
            if (property == null) {
                property = type.findProperty(key);
                for (IDataEntityType owner = property.getParent(); owner != null && !owner.getName().equals(type.getName());
                        owner = owner.getParent()) {
                    names.add(0, owner instanceof DynamicObjectType && ((DynamicObjectType) owner).getDisplayName() != null
                            ? ((DynamicObjectType) owner).getDisplayName().toString() : owner.getName());
                }
            } else {
                property = ((BasedataProp) property).getComplexType().getProperties().get(key);
            }
            names.add(property.getDisplayName() == null ? key : property.getDisplayName().toString());
        }
        return String.join(".", names);
    }
}
