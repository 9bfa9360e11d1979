// Stand-in for the Kingdee Cosmic platform: parses and evaluates Excel-style expressions.
package kd.bos.formula;

import java.util.Map;

import kd.bos.entity.function.BOSUDFunction;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.standin.algo.Formulas;

/** Evaluation is handed to Rhino (see {@link Formulas} for the syntax it takes). */
public final class FormulaEngine {

    private FormulaEngine() {
    }

    public static Expr parseFormula(String expression) {
        try {
            return Formulas.parse(expression);
        } catch (IllegalArgumentException e) {
            throw new FormulaException(e.getMessage());
        }
    }

    /**
     * The value of the expression over the variables. The stand-in registers no user-defined
     * functions, so the functions given can only be ones the expression doesn't call.
     */
    public static Object execExcelFormula(Expr expr, Map<String, Object> variables, BOSUDFunction[] functions) {
        Formulas.Parsed parsed = expr instanceof Formulas.Parsed ? (Formulas.Parsed) expr
                : (Formulas.Parsed) parseFormula(expr.toString());
        try {
            return Formulas.evaluate(parsed, variables, false);
        } catch (IllegalArgumentException | ArithmeticException e) {
            throw new FormulaException(e.getMessage());
        }
    }

    /** The variable names the expression reads. */
    public static String[] extractVariables(String expression) {
        try {
            return Formulas.variables(expression);
        } catch (IllegalArgumentException e) {
            throw new FormulaException(e.getMessage());
        }
    }
}
