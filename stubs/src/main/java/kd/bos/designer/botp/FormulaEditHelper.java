// Stand-in for the Kingdee Cosmic platform: editing of an expression text field of a formula/condition editor at a remembered cursor.
package kd.bos.designer.botp;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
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

    /** A token of an expression: a quoted text, a number, a name (dotted path), an operator or blanks. */
    private static final Pattern TOKEN = Pattern.compile(
            "'[^']*'|\"[^\"]*\"|\\d+(\\.\\d+)?|[\\p{L}_][\\p{L}\\p{N}_.]*|<>|<=|>=|==|!=|&&|\\|\\||[-+*/()=<>!,%]|\\s+");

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

    /**
     * The expression with each field of the editor's field tree ("treenodes") written as the path of its display
     * names; an expression that isn't well formed (checked by compiling it, as a script, with Rhino) is an error.
     */
    static String translate(IFormView view, String expression) {
        if (expression == null || expression.isBlank()) {
            return expression == null ? "" : expression;
        }
        Map<String, String> names = new HashMap<>();
        Object treeNodes = view.getFormShowParameter().getCustomParam("treenodes");
        if (treeNodes instanceof String && !((String) treeNodes).isBlank()) {
            collectNames(SerializationUtils.fromJsonString((String) treeNodes, TreeNode.class), null, names);
        }
        StringBuilder script = new StringBuilder();
        StringBuilder translated = new StringBuilder();
        Matcher token = TOKEN.matcher(expression);
        int end = 0;
        while (end < expression.length()) {
            if (!token.find(end) || token.start() != end) {
                throw new KDBizException("The expression " + expression + " holds a character it can't hold at " + (end + 1) + ".");
            }
            String text = token.group();
            String lower = text.toLowerCase();
            script.append("and".equals(lower) ? "&&" : "or".equals(lower) ? "||" : "not".equals(lower) ? "!"
                    : "=".equals(text) ? "==" : "<>".equals(text) ? "!=" : text).append(' ');
            translated.append(names.getOrDefault(text, text));
            end = token.end();
        }
        Context context = Context.enter();
        try {
            context.compileString(script.toString(), "expression", 1, null);
        } catch (EvaluatorException e) {
            throw new KDBizException("The expression " + expression + " is not well formed: " + e.details());
        } finally {
            Context.exit();
        }
        return translated.toString();
    }

    /** Field id -> path of display names ("科目.余额方向"); the tree's root (the entity) isn't part of the paths. */
    private static void collectNames(TreeNode node, String parentPath, Map<String, String> names) {
        String path = null;
        if (parentPath != null) {
            path = parentPath.isEmpty() ? node.getText() : parentPath + "." + node.getText();
            if (node.getId() != null && !node.getId().isEmpty()) {
                names.put(node.getId(), path);
            }
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collectNames(child, path == null ? "" : path, names);
            }
        }
    }
}
