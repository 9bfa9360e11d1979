// Stand-in for the Kingdee Cosmic platform: an invalid formula.
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FormulaException(String message) {
        super(message);
    }
}
