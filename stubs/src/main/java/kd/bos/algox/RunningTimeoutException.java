// Stand-in for the Kingdee Cosmic platform: an AlgoX job that did not end in the given time.
package kd.bos.algox;

public class RunningTimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public RunningTimeoutException(String message) {
        super(message);
    }
}
