// Stand-in for the Kingdee Cosmic platform: evaluates a formula over named values.
package kd.bos.formula.platform.engine;

import java.util.Map;

import kd.bos.standin.algo.Formulas;

/** Evaluation is handed to Rhino (see {@link Formulas}); a variable without a value fails the formula. */
public final class FormulaEngine {

    private FormulaEngine() {
    }

    public static Object runFormula(String formula, Map<String, ?> values) {
        try {
            return Formulas.evaluate(Formulas.parse(formula), values, true);
        } catch (IllegalArgumentException | ArithmeticException e) {
            throw new RunFormulaException(e.getMessage(), e);
        }
    }
}
