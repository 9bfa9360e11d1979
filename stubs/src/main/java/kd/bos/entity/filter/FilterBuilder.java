// Stand-in for the Kingdee Cosmic platform: turns a filter condition into QFilters.
package kd.bos.entity.filter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final IFilterValueSetter valueSetter;
    private final boolean ignoreIncompleteRows;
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
        this.ignoreIncompleteRows = ignoreIncompleteRows;
        this.model = model;
    }

    /**
     * Builds the QFilter and the filter object (its text) from the condition's rows: each row a condition on its
     * field (see {@link FilterField#create}) by its compare type, joined by the rows' logic ("1" or, else and; and
     * before or) within their brackets. An incomplete row (no field, no compare type, no value where one is needed) is
     * skipped when the builder ignores incomplete rows, else refused. No rows: no QFilter, an empty text. The text is
     * the rows' conditions with their brackets and logic.
     */
    public void buildFilter(boolean withPermission) {
        List<Object> tokens = new ArrayList<>();
        SimpleFilterRow last = null;
        int index = 0;
        for (SimpleFilterRow row : condition.getFilterRow()) {
            index++;
            QFilter rowFilter = rowFilter(row, index);
            if (rowFilter == null) {
                continue;
            }
            if (last != null) {
                tokens.add("1".equals(last.getLogic()) || "or".equalsIgnoreCase(last.getLogic()) ? "OR" : "AND");
            }
            brackets(tokens, row.getLeftBracket(), "(");
            tokens.add(rowFilter);
            brackets(tokens, row.getRightBracket(), ")");
            last = row;
        }
        StringBuilder text = new StringBuilder();
        for (Object token : tokens) {
            if (text.length() > 0 && !"(".equals(token) && !")".equals(token) && !text.toString().endsWith("(")) {
                text.append(' ');
            }
            text.append(token instanceof QFilter && !((QFilter) token).getNests().isEmpty() ? "(" + token + ")" : token);
        }
        filterObject = new FilterObject(text.toString());
        int[] position = {0};
        qFilter = tokens.isEmpty() ? null : expression(tokens, position);
        if (position[0] != tokens.size()) {
            throw new KDBizException("The brackets of the filter condition don't match.");
        }
    }

    private static void brackets(List<Object> tokens, String brackets, String bracket) {
        if (brackets != null) {
            for (char c : brackets.toCharArray()) {
                if (bracket.charAt(0) == c) {
                    tokens.add(bracket);
                }
            }
        }
    }

    /** expression := term (OR term)*, term := factor (AND factor)*, factor := ( expression ) | row. */
    private static QFilter expression(List<Object> tokens, int[] position) {
        QFilter result = term(tokens, position);
        while (position[0] < tokens.size() && "OR".equals(tokens.get(position[0]))) {
            position[0]++;
            result = result.or(term(tokens, position));
        }
        return result;
    }

    private static QFilter term(List<Object> tokens, int[] position) {
        QFilter result = factor(tokens, position);
        while (position[0] < tokens.size() && "AND".equals(tokens.get(position[0]))) {
            position[0]++;
            result = result.and(factor(tokens, position));
        }
        return result;
    }

    private static QFilter factor(List<Object> tokens, int[] position) {
        if (position[0] >= tokens.size()) {
            throw new KDBizException("The brackets of the filter condition don't match.");
        }
        Object token = tokens.get(position[0]++);
        if ("(".equals(token)) {
            QFilter inner = expression(tokens, position);
            if (position[0] >= tokens.size() || !")".equals(tokens.get(position[0]))) {
                throw new KDBizException("The brackets of the filter condition don't match.");
            }
            position[0]++;
            return inner;
        }
        if (!(token instanceof QFilter)) {
            throw new KDBizException("The brackets of the filter condition don't match.");
        }
        return (QFilter) token;
    }

    /** The row's condition, or null for an incomplete row that is skipped. */
    private QFilter rowFilter(SimpleFilterRow row, int index) {
        String fieldName = row.getFieldName();
        if (fieldName == null || fieldName.isBlank() || row.getCompareType() == null || row.getCompareType().isBlank()) {
            return incomplete(index);
        }
        FilterField field = FilterField.create(entityType, fieldName);
        if (field == null) {
            throw new KDBizException(entityType.getName() + " has no filter field " + fieldName + ".");
        }
        CompareType compare = field.getCompareType(row.getCompareType());
        if (compare == null) {
            throw new KDBizException("The field " + fieldName + " has no compare type " + row.getCompareType() + ".");
        }
        List<Object> values = new ArrayList<>();
        for (Object value : valueSetter.getFieldValue(row)) {
            if (value != null && !value.toString().isBlank()) {
                values.add(value);
            }
        }
        if (compare.isNeedInput() && values.isEmpty()) {
            return incomplete(index);
        }
        boolean text = field.getFieldType() == Types.VARCHAR;
        boolean id = field.getFieldType() == Types.BIGINT && !fieldName.contains(".") && entityType.findProperty(fieldName) instanceof BasedataProp;
        switch (compare.getValue()) {
            case "ISNULL":
                QFilter empty = new QFilter(fieldName, QCP.is_null, null);
                return text ? empty.or(new QFilter(fieldName, "=", " ")).or(new QFilter(fieldName, "=", ""))
                        : id ? empty.or(new QFilter(fieldName, "=", 0L)) : empty;
            case "NOTISNULL":
                QFilter filled = new QFilter(fieldName, QCP.is_notnull, null);
                return text ? filled.and(new QFilter(fieldName, "<>", " ")).and(new QFilter(fieldName, "<>", ""))
                        : id ? filled.and(new QFilter(fieldName, "<>", 0L)) : filled;
            case "TODAY":
                return range(fieldName, Calendar.DAY_OF_MONTH);
            case "THISMONTH":
                return range(fieldName, Calendar.MONTH);
            default:
                break;
        }
        String operate = compare.getOperate().trim().toUpperCase();
        switch (operate) {
            case "=":
                return values.size() == 1 ? new QFilter(fieldName, "=", values.get(0)) : new QFilter(fieldName, QCP.in, values);
            case "<>":
                return values.size() == 1 ? new QFilter(fieldName, "<>", values.get(0)) : new QFilter(fieldName, QCP.not_in, values);
            case "IN":
                return new QFilter(fieldName, QCP.in, values);
            case "NOT IN":
                return new QFilter(fieldName, QCP.not_in, values);
            case "LIKE":
                return new QFilter(fieldName, QCP.like, "%" + values.get(0) + "%");
            case "NOT LIKE":
                return new QFilter(fieldName, "not like", "%" + values.get(0) + "%");
            case "BETWEEN":
                if (values.size() < 2) {
                    return incomplete(index);
                }
                return new QFilter(fieldName, ">=", values.get(0)).and(new QFilter(fieldName, "<=", values.get(1)));
            case ">":
            case ">=":
            case "<":
            case "<=":
                return new QFilter(fieldName, operate, values.get(0));
            default:
                throw new KDBizException("The compare type " + compare.getId() + " (" + compare.getOperate() + ") can't be turned into a filter.");
        }
    }

    private QFilter incomplete(int index) {
        if (ignoreIncompleteRows) {
            return null;
        }
        throw new KDBizException("Row " + index + " of the filter condition is incomplete.");
    }

    /** The current day or month: from its start (inclusive) to the next one's (exclusive). */
    private static QFilter range(String fieldName, int unit) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        if (unit == Calendar.MONTH) {
            start.set(Calendar.DAY_OF_MONTH, 1);
        }
        Calendar end = (Calendar) start.clone();
        end.add(unit, 1);
        return new QFilter(fieldName, ">=", start.getTime()).and(new QFilter(fieldName, "<", end.getTime()));
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }
}
