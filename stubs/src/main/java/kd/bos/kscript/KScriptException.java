// Stand-in for the Kingdee Cosmic platform: an error raised while running a script or a script function.
package kd.bos.kscript;

public class KScriptException extends Exception {

    private static final long serialVersionUID = 1L;

    public KScriptException(String message) {
        super(message);
    }

    public KScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
