// Stand-in for the Kingdee Cosmic platform: a formula that failed to run.
package kd.bos.formula.platform.engine;

public class RunFormulaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RunFormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
