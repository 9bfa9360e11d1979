/*
 * Evaluates a CalculateCondition on a single data row. It copies the row's value for every field
 * the condition uses into a context map, runs the condition script to pick the matching rule
 * index, and evaluates that rule's formula with the same context; it returns null when no rule
 * matches. The two entry points differ only in how a field is read: by name from a Row, or by
 * index from a RowX through its RowMeta. Formula evaluation passes in instances of the
 * user-defined functions named in the expression that the function library knows.
 */
package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.function.UDFunctionVisitor;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;

public class ConditionExecutor {

    /**
     * Loaded on first use by getFunctionManage and shared by all later calls.
     */
    private static FunctionManage fm;

    /**
     * One expression context, created with a null argument, shared for building every function
     * instance.
     */
    private static ExpressionContext expContext = new BOSExpressionContext(null);

    public static Object exeMeasureCondition(Row row, CalculateCondition condition) {

        // parseProperty runs first because it also fills the per-rule formulas that
        // getCalculateExpress reads later.
        Set<String> fieldSet = condition.parseProperty();
        Map<String, Object> ctx = new HashMap<>(fieldSet.size());

        for (String field : fieldSet) {
            ctx.put(field, row.get(field));
        }
        // Builds the if-chain script, which the condition caches after the first call.
        condition.tranCondition();
        String conditionScript = condition.getConditionScript();

        Object result = ScriptEngine.getEngine().runScript(conditionScript, ctx);
        // -1 is passed as the default value and treated as "no rule matched", which returns null.
        int matchRow = ScriptEngine.getEngine().getIntValue(result, -1);
        if (matchRow == -1) {
            return null;
        }
        // The index selects the formula of the same rule, since the script and the formula list
        // both follow rule order.
        String express = condition.getCalculateExpress(matchRow);
        result = getExpressionValue(express, ctx, getFunctionManage());
        return result;
    }

    public static Object exeMeasureCondition(RowX rowX, CalculateCondition condition, RowMeta rowMeta) {
        Set<String> fieldSet = condition.parseProperty();
        Map<String, Object> ctx = new HashMap<>(fieldSet.size());

        for (String field : fieldSet) {
            // Fields are read by position through rowMeta but stored under their names, giving the
            // same ctx keys as the Row variant.
            ctx.put(field, rowX.get(rowMeta.getFieldIndex(field)));
        }
        condition.tranCondition();
        String conditionScript = condition.getConditionScript();

        Object result = ScriptEngine.getEngine().runScript(conditionScript, ctx);
        int matchRow = ScriptEngine.getEngine().getIntValue(result, -1);
        if (matchRow == -1) {
            return null;
        }
        String express = condition.getCalculateExpress(matchRow);
        result = getExpressionValue(express, ctx, getFunctionManage());
        return result;
    }

    public static Object getExpressionValue(String expression, Map<String, Object> variableMap,
                                            FunctionManage funcLib) {
        // A blank formula gives null without parsing.
        if (StringUtils.isBlank(expression)) {
            return null;
        }
        Expr expr = FormulaEngine.parseFormula(expression);
        UDFunctionVisitor funVisitor = new UDFunctionVisitor();
        expr.accept(funVisitor);

        // The set removes duplicates, so a function used several times is instantiated only once.
        Set<String> funcs = new HashSet<>();
        funcs.addAll(funVisitor.getFuncNames());

        List<BOSUDFunction> instances = new ArrayList<>();
        Iterator<String> functionIterator = funcs.iterator();
        while (functionIterator.hasNext()) {
            String funcName = functionIterator.next();
            // Names missing from the library are skipped here and left for the formula engine to
            // handle.
            if (!funcLib.getFuncMap().containsKey(funcName)) {
                continue;
            }
            BOSUDFunction instance = ((BOSUDFunction) funcLib.getFuncMap().get(funcName)).getInstance(expContext);
            instances.add(instance);
        }
        BOSUDFunction[] functions = instances.toArray(new BOSUDFunction[instances.size()]);
        return FormulaEngine.execExcelFormula(expr, variableMap, functions);
    }

    /**
     * Loads the function library on the first call and returns the same instance afterwards.
     */
    public static FunctionManage getFunctionManage() {
        if (fm == null) {
            fm = FunctionManage.get();
        }
        return fm;
    }

}
