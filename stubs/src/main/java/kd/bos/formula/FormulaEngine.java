// Stand-in for the Kingdee Cosmic platform: parses and evaluates Excel-style expressions.
package kd.bos.formula;

import java.util.Map;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.excel.Expr;

public final class FormulaEngine {

    private FormulaEngine() {
    }

    public static Expr parseFormula(String expression) {
        throw new UnsupportedOperationException("stand-in: formula engine (parseFormula)");
    }

    public static Object execExcelFormula(Expr expr, Map<String, Object> variables, BOSUDFunction[] functions) {
        throw new UnsupportedOperationException("stand-in: formula engine (execExcelFormula)");
    }

    /** The variable names the expression reads. */
    public static String[] extractVariables(String expression) {
        throw new UnsupportedOperationException("stand-in: formula engine (extractVariables)");
    }
}
