// Stand-in for the Kingdee Cosmic platform: an error of the Algo engine.
package kd.bos.algo;

public class AlgoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }
}
