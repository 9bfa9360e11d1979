// Stand-in for the Kingdee Cosmic platform: thrown when a query names an entity that doesn't exist.
package kd.bos.orm.query;

public class EntityNotExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EntityNotExistsException(String message) {
        super(message);
    }
}
