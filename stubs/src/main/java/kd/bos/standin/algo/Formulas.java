// Stand-in for the Kingdee Cosmic platform: formula evaluation, by turning a formula into JavaScript that Rhino runs.
package kd.bos.standin.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.ExprVisitor;

/**
 * A light tokenizer reads the formula (numbers, 'text' or "text", names that may be dotted such as
 * entryentity.amount, function calls, operators) and writes the same formula in JavaScript:
 * = and == compare, &lt;&gt; and != differ, &amp; joins text, ^ is a power, and/or/not are the logical
 * operators; each variable becomes a script variable bound to its value; IF/IIF, AND, OR, NOT, ABS,
 * ROUND, MAX, MIN, SUM, ISNULL are the functions (any case; calling another one fails when the
 * formula is evaluated). Numbers are computed as doubles and
 * come back as BigDecimal rounded to 15 significant digits.
 */
public final class Formulas {

    private static final String BUILT_INS = String.join("\n",
            "function __fn_if(c, a, b) { return c ? a : b; }",
            "var __fn_iif = __fn_if;",
            "function __fn_and() { for (var i = 0; i < arguments.length; i++) if (!arguments[i]) return false; return true; }",
            "function __fn_or() { for (var i = 0; i < arguments.length; i++) if (arguments[i]) return true; return false; }",
            "function __fn_not(x) { return !x; }",
            "function __fn_abs(x) { return Math.abs(x); }",
            "function __fn_round(x, n) { var p = Math.pow(10, n || 0); return (x < 0 ? -1 : 1) * Math.round(Math.abs(x) * p) / p; }",
            "function __fn_max() { return Math.max.apply(null, arguments); }",
            "function __fn_min() { return Math.min.apply(null, arguments); }",
            "function __fn_sum() { var s = 0; for (var i = 0; i < arguments.length; i++) s += arguments[i] == null ? 0 : arguments[i]; return s; }",
            "function __fn_isnull(x, d) { return arguments.length > 1 ? (x == null ? d : x) : x == null; }");
    private static final Set<String> FUNCTIONS = new HashSet<>(
            Arrays.asList("if", "iif", "and", "or", "not", "abs", "round", "max", "min", "sum", "isnull"));
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList("and", "or", "not", "true", "false", "null"));
    private static final String[] TWO_CHAR_OPS = {"==", "!=", "<>", "<=", ">=", "&&", "||"};
    private static final String ONE_CHAR_OPS = "+-*/%^<>=!&?:";

    private static final ScriptableObject SHARED;
    private static final Map<String, Script> COMPILED = new ConcurrentHashMap<>();

    static {
        Context cx = enter();
        try {
            SHARED = cx.initStandardObjects();
            cx.evaluateString(SHARED, BUILT_INS, "formula-functions", 1, null);
            SHARED.sealObject();
        } finally {
            Context.exit();
        }
    }

    private Formulas() {
    }

    private enum Kind { NUMBER, TEXT, NAME, OP, OPEN, CLOSE, COMMA }

    private static final class Token {
        final Kind kind;
        final String text;

        Token(Kind kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    /** A parsed formula: its tokens, its variables (in order of first use) and its JavaScript. */
    public static final class Parsed implements Expr {
        private final String source;
        private final List<Token> tokens;
        private final List<String> variables;
        private final String script;
        private final Set<String> unknownFunctions;

        private Parsed(String source, List<Token> tokens, List<String> variables, String script,
                Set<String> unknownFunctions) {
            this.source = source;
            this.tokens = tokens;
            this.variables = variables;
            this.script = script;
            this.unknownFunctions = unknownFunctions;
        }

        @Override
        public void accept(ExprVisitor visitor) {
            for (int i = 0; i + 1 < tokens.size(); i++) {
                if (tokens.get(i).kind == Kind.NAME && tokens.get(i + 1).kind == Kind.OPEN) {
                    visitor.visitFunction(tokens.get(i).text);
                }
            }
        }

        @Override
        public String toString() {
            return source;
        }
    }

    /** Parses the formula; an IllegalArgumentException tells what is wrong with it. */
    public static Parsed parse(String formula) {
        List<Token> tokens = tokenize(formula);
        List<String> variables = new ArrayList<>(variables(tokens));
        Set<String> unknown = new LinkedHashSet<>();
        StringBuilder js = new StringBuilder();
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            boolean call = i + 1 < tokens.size() && tokens.get(i + 1).kind == Kind.OPEN;
            switch (t.kind) {
                case TEXT:
                    js.append('\'').append(t.text.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\n", "\\n").replace("\r", "\\r")).append('\'');
                    break;
                case NAME:
                    String lower = t.text.toLowerCase();
                    if (call) {
                        if (!FUNCTIONS.contains(lower)) {
                            unknown.add(t.text);
                        }
                        js.append("__fn_").append(lower);
                    } else if (WORDS.contains(lower)) {
                        js.append("and".equals(lower) ? "&&" : "or".equals(lower) ? "||" : "not".equals(lower) ? "!" : lower);
                    } else {
                        js.append("__v").append(variables.indexOf(t.text));
                    }
                    break;
                case OP:
                    js.append("=".equals(t.text) ? "==" : "<>".equals(t.text) ? "!=" : "&".equals(t.text) ? "+"
                            : "^".equals(t.text) ? "**" : t.text);
                    break;
                default:
                    js.append(t.text);
            }
            js.append(' ');
        }
        String script = js.toString();
        if (!COMPILED.containsKey(script)) {
            Context cx = enter();
            try {
                COMPILED.put(script, cx.compileString("(" + (script.isBlank() ? "null" : script) + ")",
                        "formula", 1, null));
            } catch (RhinoException e) {
                throw new IllegalArgumentException("invalid formula " + formula + ": " + e.details());
            } finally {
                Context.exit();
            }
        }
        return new Parsed(formula, tokens, variables, script, unknown);
    }

    /** The variable names the formula reads, in order of first use. */
    public static String[] variables(String formula) {
        return variables(tokenize(formula)).toArray(new String[0]);
    }

    private static Set<String> variables(List<Token> tokens) {
        Set<String> names = new LinkedHashSet<>();
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            boolean call = i + 1 < tokens.size() && tokens.get(i + 1).kind == Kind.OPEN;
            if (t.kind == Kind.NAME && !call && !WORDS.contains(t.text.toLowerCase())) {
                names.add(t.text);
            }
        }
        return names;
    }

    /**
     * The value of the formula; each variable's value is taken from the map by its name (or, failing
     * that, ignoring case). An unknown variable, or a null one when {@code nullIsMissing}, is an
     * IllegalArgumentException; a failing script an ArithmeticException.
     */
    public static Object evaluate(Parsed parsed, Map<String, ?> values, boolean nullIsMissing) {
        if (!parsed.unknownFunctions.isEmpty()) {
            throw new IllegalArgumentException("unknown function " + parsed.unknownFunctions + " in " + parsed.source);
        }
        Context cx = enter();
        try {
            Scriptable scope = cx.newObject(SHARED);
            scope.setPrototype(SHARED);
            scope.setParentScope(null);
            for (int i = 0; i < parsed.variables.size(); i++) {
                String name = parsed.variables.get(i);
                Object value = lookup(values, name);
                if (value == Undefined.instance || (value == null && nullIsMissing)) {
                    throw new IllegalArgumentException("no value for " + name + " in the formula " + parsed.source);
                }
                ScriptableObject.putProperty(scope, "__v" + i, toScript(cx, scope, value));
            }
            Object result = COMPILED.get(parsed.script).exec(cx, scope);
            return fromScript(result);
        } catch (RhinoException e) {
            throw new ArithmeticException("formula " + parsed.source + " failed: " + e.details());
        } finally {
            Context.exit();
        }
    }

    private static Object lookup(Map<String, ?> values, String name) {
        if (values == null) {
            return Undefined.instance;
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        for (Map.Entry<String, ?> e : values.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return Undefined.instance;
    }

    private static Object toScript(Context cx, Scriptable scope, Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Date) {
            return cx.newObject(scope, "Date", new Object[] {(double) ((Date) value).getTime()});
        }
        return Context.javaToJS(value, scope);
    }

    private static Object fromScript(Object result) {
        if (result == null || result instanceof Undefined) {
            return null;
        }
        if (result instanceof Number) {
            double d = ((Number) result).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new ArithmeticException("the formula's result is not a number (" + d + ")");
            }
            BigDecimal b = new BigDecimal(d, new MathContext(15)).stripTrailingZeros();
            return b.scale() < 0 ? b.setScale(0) : b;
        }
        if (result instanceof Boolean) {
            return result;
        }
        if (result instanceof CharSequence) {
            return result.toString();
        }
        if (result instanceof Scriptable && "Date".equals(((Scriptable) result).getClassName())) {
            return Context.jsToJava(result, Date.class);
        }
        return Context.jsToJava(result, Object.class);
    }

    private static List<Token> tokenize(String formula) {
        if (formula == null) {
            throw new IllegalArgumentException("no formula");
        }
        List<Token> tokens = new ArrayList<>();
        int n = formula.length();
        int i = 0;
        while (i < n) {
            char ch = formula.charAt(i);
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (Character.isDigit(ch) || (ch == '.' && i + 1 < n && Character.isDigit(formula.charAt(i + 1)))) {
                int j = i;
                while (j < n && (Character.isDigit(formula.charAt(j)) || formula.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (formula.charAt(j) == 'e' || formula.charAt(j) == 'E')) {
                    int k = j + 1;
                    if (k < n && (formula.charAt(k) == '+' || formula.charAt(k) == '-')) {
                        k++;
                    }
                    if (k < n && Character.isDigit(formula.charAt(k))) {
                        j = k;
                        while (j < n && Character.isDigit(formula.charAt(j))) {
                            j++;
                        }
                    }
                }
                tokens.add(new Token(Kind.NUMBER, formula.substring(i, j)));
                i = j;
            } else if (ch == '\'' || ch == '"') {
                StringBuilder text = new StringBuilder();
                int j = i + 1;
                while (true) {
                    if (j >= n) {
                        throw new IllegalArgumentException("unterminated text in " + formula);
                    }
                    char c = formula.charAt(j);
                    if (c == ch) {
                        if (j + 1 < n && formula.charAt(j + 1) == ch) {
                            text.append(ch);
                            j += 2;
                            continue;
                        }
                        break;
                    }
                    text.append(c);
                    j++;
                }
                tokens.add(new Token(Kind.TEXT, text.toString()));
                i = j + 1;
            } else if (Character.isLetter(ch) || ch == '_' || ch == '$') {
                int j = i;
                while (j < n) {
                    char c = formula.charAt(j);
                    if (Character.isLetterOrDigit(c) || c == '_' || c == '$') {
                        j++;
                    } else if (c == '.' && j + 1 < n
                            && (Character.isLetter(formula.charAt(j + 1)) || formula.charAt(j + 1) == '_')) {
                        j++;
                    } else {
                        break;
                    }
                }
                tokens.add(new Token(Kind.NAME, formula.substring(i, j)));
                i = j;
            } else if (ch == '(') {
                tokens.add(new Token(Kind.OPEN, "("));
                i++;
            } else if (ch == ')') {
                tokens.add(new Token(Kind.CLOSE, ")"));
                i++;
            } else if (ch == ',') {
                tokens.add(new Token(Kind.COMMA, ","));
                i++;
            } else {
                String op = null;
                for (String two : TWO_CHAR_OPS) {
                    if (formula.startsWith(two, i)) {
                        op = two;
                        break;
                    }
                }
                if (op == null && ONE_CHAR_OPS.indexOf(ch) >= 0) {
                    op = String.valueOf(ch);
                }
                if (op == null) {
                    throw new IllegalArgumentException("unexpected '" + ch + "' in " + formula);
                }
                tokens.add(new Token(Kind.OP, op));
                i += op.length();
            }
        }
        return tokens;
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setOptimizationLevel(-1);
        return cx;
    }
}
