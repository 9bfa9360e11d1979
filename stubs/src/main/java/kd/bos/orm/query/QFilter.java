// Stand-in for the Kingdee Cosmic platform: a query condition (property, compare operator, value) with and/or children.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private Object value;
    /** For a filter made with {@link #of}: the expression with ? placeholders and its parameters. */
    private final String expression;
    private final Object[] parameters;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expression = null;
        this.parameters = null;
    }

    private QFilter(String expression, Object[] parameters) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.expression = expression;
        this.parameters = parameters;
    }

    /** A filter written as an expression with ? placeholders, e.g. of("number = ? and status in (?, ?)", "A", "B", "C"). */
    public static QFilter of(String expression, Object... parameters) {
        return new QFilter(expression, parameters == null ? new Object[0] : parameters);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Replaces the compared value. */
    public void __setValue(Object value) {
        this.value = value;
    }

    public String getExpression() {
        return expression;
    }

    public Object[] getParameters() {
        return parameters;
    }

    /** The and/or children, in the order they were added. */
    public List<QFilterNest> getNests() {
        return nests;
    }

    /** Adds other with AND (this filter changes) and returns this filter. */
    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("AND", other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Adds other with OR (this filter changes) and returns this filter. */
    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new QFilterNest("OR", other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public QFilter copy() {
        QFilter copy = expression != null ? new QFilter(expression, parameters.clone()) : new QFilter(property, cp, value);
        for (QFilterNest nest : nests) {
            copy.nests.add(new QFilterNest(nest.getOp(), nest.getFilter().copy()));
        }
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        if (expression != null) {
            text.append(expression);
        } else {
            text.append(property).append(' ').append(cp);
            if (!QCP.is_null.equalsIgnoreCase(cp) && !QCP.is_notnull.equalsIgnoreCase(cp)) {
                text.append(' ').append(valueText(value));
            }
        }
        if (nests.isEmpty()) {
            return text.toString();
        }
        text.insert(0, '(').append(')');
        for (QFilterNest nest : nests) {
            text.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return text.toString();
    }

    private static String valueText(Object value) {
        if (value instanceof Collection) {
            return valueText(((Collection<?>) value).toArray());
        }
        if (value instanceof Object[]) {
            StringBuilder text = new StringBuilder("(");
            for (Object item : (Object[]) value) {
                text.append(text.length() > 1 ? "," : "").append(valueText(item));
            }
            return text.append(')').toString();
        }
        if (value instanceof String) {
            return "'" + value + "'";
        }
        return String.valueOf(value);
    }

    /** One AND/OR child of a filter. */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
