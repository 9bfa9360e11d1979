// Stand-in for the Kingdee Cosmic platform: editing of an expression text field of a formula/condition editor at a remembered cursor.
package kd.bos.designer.botp;

import java.util.Map;

import kd.bos.form.IFormView;

public class FormulaEditHelper {

    private static final String CURSOR = "formula_cursor_";

    /** The operator that each operator button inserts. */
    private static final Map<String, String> OPERATORS = Map.ofEntries(
            Map.entry("btnequal", "="), Map.entry("btnnotequal", "<>"), Map.entry("btnlessthen", "<"),
            Map.entry("btnmorethen", ">"), Map.entry("btnlessequal", "<="), Map.entry("btnmoreequal", ">="),
            Map.entry("btnand", " and "), Map.entry("btnor", " or "), Map.entry("btnadd", "+"),
            Map.entry("btnsubtraction", "-"), Map.entry("btnmultiplication", "*"), Map.entry("btndivison", "/"),
            Map.entry("btnleft", "("), Map.entry("btnright", ")"));

    public static void setCursorIndex(IFormView view, String fieldKey, int index) {
        view.getPageCache().put(CURSOR + fieldKey, String.valueOf(index));
    }

    /** Inserts text into the field's expression at its cursor and moves the cursor behind it. */
    public static void insertExpression(IFormView view, String sourceKey, String fieldKey, String text) {
        String value = text(view, fieldKey);
        int cursor = cursor(view, fieldKey, value);
        view.getModel().setValue(fieldKey, value.substring(0, cursor) + text + value.substring(cursor));
        setCursorIndex(view, fieldKey, cursor + text.length());
    }

    /** Removes the character before the field's cursor. */
    public static void backSpaceExpression(IFormView view, String sourceKey, String fieldKey) {
        String value = text(view, fieldKey);
        int cursor = cursor(view, fieldKey, value);
        if (cursor > 0) {
            view.getModel().setValue(fieldKey, value.substring(0, cursor - 1) + value.substring(cursor));
            setCursorIndex(view, fieldKey, cursor - 1);
        }
    }

    /** The editing buttons shared by the editors (clear, backspace, operators) on the given fields; false if the key is none of them. */
    static boolean editButtonClick(IFormView view, String key, String... fieldKeys) {
        String operator = OPERATORS.get(key);
        if (!"clr".equalsIgnoreCase(key) && !"backspace".equalsIgnoreCase(key) && operator == null) {
            return false;
        }
        for (String fieldKey : fieldKeys) {
            if ("clr".equalsIgnoreCase(key)) {
                view.getModel().setValue(fieldKey, "");
                setCursorIndex(view, fieldKey, 0);
            } else if ("backspace".equalsIgnoreCase(key)) {
                backSpaceExpression(view, key, fieldKey);
            } else {
                insertExpression(view, key, fieldKey, operator);
            }
        }
        return true;
    }

    private static String text(IFormView view, String fieldKey) {
        Object value = view.getModel().getValue(fieldKey);
        return value == null ? "" : value.toString();
    }

    private static int cursor(IFormView view, String fieldKey, String value) {
        String cached = view.getPageCache().get(CURSOR + fieldKey);
        int cursor = cached == null ? value.length() : Integer.parseInt(cached);
        return Math.max(0, Math.min(cursor, value.length()));
    }
}
