/*
 * Checked exception that carries only a message, for formula lexical or syntax errors.
 */
package kd.macc.faf.fas.formula;

/**
 * 指标公式的词法或语法错误
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }
}
