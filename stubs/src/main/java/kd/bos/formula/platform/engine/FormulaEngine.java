// Stand-in for the Kingdee Cosmic platform: evaluates a formula over named values.
package kd.bos.formula.platform.engine;

import java.util.Map;

public final class FormulaEngine {

    private FormulaEngine() {
    }

    public static Object runFormula(String formula, Map<String, ?> values) {
        throw new UnsupportedOperationException("stand-in: formula engine (runFormula)");
    }
}
