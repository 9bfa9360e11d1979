/*
 * Runs JavaScript condition snippets on Rhino through one shared engine instance. The constructor
 * builds a single sealed scope holding the standard objects and the helper functions. Each
 * runScript call creates a fresh scope whose prototype is that shared scope and loads the context
 * map into it, turning dotted names into nested objects. It compiles each distinct script text
 * once, wrapped in an immediately invoked function so a bare return is legal, and converts the
 * result to Java. getIntValue then turns a result, such as a returned row number, into an int with
 * a fallback.
 */
package kd.macc.faf.util;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * 条件脚本引擎：执行 ScriptBuilder/CalculateCondition 生成的条件脚本，脚本交由 Rhino 执行
 * <br/>条件脚本形如 if (条件) { return 行号; }，不满足任何条件时没有返回值。
 * <br/>变量取自上下文Map，带点的变量名(分录.字段)按对象属性访问。
 */
public class ScriptEngine {

    /**
     * 条件脚本用到的函数：日期比较、IN 判断、字符串包含
     */
    private static final String BUILT_IN_FUNCTIONS = String.join("\n",
            "function newArray() { return Array.prototype.slice.call(arguments); }",
            "function arrayIn(value, arr) {",
            "    if (arr == null) return false;",
            "    for (var i = 0; i < arr.length; i++) {",
            "        if (arr[i] == value || String(arr[i]) == String(value)) return true;",
            "    }",
            "    return false;",
            "}",
            "function parseDateTime(s) {",
            "    if (s == null) return null;",
            "    var m = /^\\s*(\\d+)-(\\d+)-(\\d+)(?:\\s+(\\d+):(\\d+):(\\d+))?/.exec(String(s));",
            "    if (m == null) return null;",
            "    return new Date(+m[1], m[2] - 1, +m[3], +(m[4] || 0), +(m[5] || 0), +(m[6] || 0));",
            "}",
            "function parseDate(s) { return parseDateTime(s); }",
            "function inRange(d, start, end) { return d != null && d >= start && d < end; }",
            "function dayStart(offset) { var n = new Date(); return new Date(n.getFullYear(), n.getMonth(), n.getDate() + offset); }",
            "function weekStart(offset) {",
            "    var n = new Date();",
            "    var dayOfWeek = (n.getDay() + 6) % 7;",
            "    return new Date(n.getFullYear(), n.getMonth(), n.getDate() - dayOfWeek + offset * 7);",
            "}",
            "function monthStart(offset) { var n = new Date(); return new Date(n.getFullYear(), n.getMonth() + offset, 1); }",
            "function isToday(d) { return inRange(d, dayStart(0), dayStart(1)); }",
            "function isYesterday(d) { return inRange(d, dayStart(-1), dayStart(0)); }",
            "function isTomorrow(d) { return inRange(d, dayStart(1), dayStart(2)); }",
            "function isThisWeek(d) { return inRange(d, weekStart(0), weekStart(1)); }",
            "function isLastWeek(d) { return inRange(d, weekStart(-1), weekStart(0)); }",
            "function isNextWeek(d) { return inRange(d, weekStart(1), weekStart(2)); }",
            "function isThisMonth(d) { return inRange(d, monthStart(0), monthStart(1)); }",
            "function isLastMonth(d) { return inRange(d, monthStart(-1), monthStart(0)); }",
            "function isNextMonth(d) { return inRange(d, monthStart(1), monthStart(2)); }",
            "String.prototype.contains = function (s) { return this.indexOf(s) >= 0; };");

    /**
     * Created eagerly when the class loads, so a failure while setting up the helpers fails class
     * initialization.
     */
    private static final ScriptEngine ENGINE = new ScriptEngine();

    /**
     * 含标准对象和内置函数的共享作用域，只读
     */
    private final ScriptableObject sharedScope;

    /**
     * 已编译的脚本
     */
    private final Map<String, Script> compiledScripts = new ConcurrentHashMap<>();

    private ScriptEngine() {
        // A Rhino Context is bound to the current thread. Every enter must be paired with
        // Context.exit, hence the finally block.
        Context cx = enterContext();
        try {
            sharedScope = cx.initStandardObjects();
            // The helpers use the JVM's default time zone and half-open [start, end) ranges. Weeks
            // start on Monday, because (getDay()+6)%7 maps Sunday to 6 and Monday to 0.
            cx.evaluateString(sharedScope, BUILT_IN_FUNCTIONS, "faf-condition-functions", 1, null);
            // After sealing, any attempt to modify the shared scope throws, which is what lets
            // every call and thread share it.
            sharedScope.sealObject();
        } finally {
            Context.exit();
        }
    }

    public static ScriptEngine getEngine() {
        return ENGINE;
    }

    /**
     * 执行脚本
     *
     * @param script 脚本
     * @param ctx    变量
     * @return 脚本的返回值，没有返回值时为null
     */
    public Object runScript(String script, Map<String, Object> ctx) {
        Context cx = enterContext();
        try {
            // The per-call scope has the shared scope as its prototype and no parent, so it is a
            // top-level scope. Context variables and any globals a script creates stay in this
            // call, while built-ins are found through the prototype.
            Scriptable scope = cx.newObject(sharedScope);
            scope.setPrototype(sharedScope);
            scope.setParentScope(null);
            // With a null map, the script sees only the built-ins.
            if (ctx != null) {
                for (Map.Entry<String, Object> en : ctx.entrySet()) {
                    putVariable(cx, scope, en.getKey(), en.getValue());
                }
            }
            // Compiled scripts are cached by exact text and kept for the engine's lifetime, one
            // entry per distinct text. A compiled Script is not tied to a scope, so it can be
            // reused with every call's scope.
            Script compiled = compiledScripts.computeIfAbsent(script,
                    s -> cx.compileString("(function () {\n" + s + "\n})();", "faf-condition", 1, null));
            Object result = compiled.exec(cx, scope);
            // A condition script that matches nothing ends without a return and yields Undefined,
            // which is reported as null.
            if (result == null || result instanceof Undefined) {
                return null;
            }
            // A returned number comes back as a java.lang.Number, which getIntValue accepts.
            return Context.jsToJava(result, Object.class);
        } finally {
            Context.exit();
        }
    }

    /**
     * 取整数值，不是数值时返回默认值
     */
    public int getIntValue(Object value, int defaultValue) {
        // Fractions are truncated, so 2.9 becomes 2.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Strings are trimmed, parsed as a double and truncated, so " 3.7" gives 3.
                // Non-numeric text, null and other types fall back to defaultValue.
                return (int) Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private static Context enterContext() {
        Context cx = Context.enter();
        cx.setLanguageVersion(Context.VERSION_ES6);
        // Optimization level -1 runs scripts in Rhino's interpreter instead of generating JVM
        // classes.
        cx.setOptimizationLevel(-1);
        return cx;
    }

    /**
     * 放入变量，a.b.c 放为对象 a 的属性 b 的属性 c
     */
    private static void putVariable(Context cx, Scriptable scope, String name, Object value) {
        // "a.b.c" becomes scope.a.b.c. Existing objects are reused, so "e.x" and "e.y" share the
        // object e. A non-object already stored at a prefix is replaced, so entry order in the map
        // matters.
        String[] path = name.split("\\.");
        Scriptable owner = scope;
        for (int i = 0; i < path.length - 1; i++) {
            Object child = ScriptableObject.getProperty(owner, path[i]);
            if (!(child instanceof Scriptable)) {
                // New intermediate objects are created in the per-call scope, so they vanish with
                // the call.
                child = cx.newObject(scope);
                ScriptableObject.putProperty(owner, path[i], child);
            }
            owner = (Scriptable) child;
        }
        ScriptableObject.putProperty(owner, path[path.length - 1], toScriptValue(cx, scope, value));
    }

    /**
     * 数值按双精度、日期按脚本日期参与比较
     */
    private static Object toScriptValue(Context cx, Scriptable scope, Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            // Every number becomes a double so it compares numerically with JS numbers. Longs
            // beyond 2^53 lose precision here.
            return ((Number) value).doubleValue();
        }
        if (value instanceof Date) {
            // Dates become JS Dates built from epoch milliseconds, so they compare correctly with
            // parseDate and the is* range helpers.
            return cx.newObject(scope, "Date", new Object[]{(double) ((Date) value).getTime()});
        }
        // Any other object is wrapped so the script sees it as a Java object.
        return Context.javaToJS(value, scope);
    }
}
