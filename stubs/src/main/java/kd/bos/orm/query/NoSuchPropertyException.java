// Stand-in for the Kingdee Cosmic platform: thrown when a query names a property its entity doesn't have.
package kd.bos.orm.query;

public class NoSuchPropertyException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NoSuchPropertyException(String message) {
        super(message);
    }
}
