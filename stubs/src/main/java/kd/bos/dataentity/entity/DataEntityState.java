// Stand-in for the Kingdee Cosmic platform: the persistence state of a data entity (loaded from the database or new).
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.BitSet;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean fromDatabase;
    /** The ordinals of the properties set since the object was made, loaded or saved (the ORM updates only those columns). */
    private final BitSet changed = new BitSet();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isChanged(int ordinal) {
        return changed.get(ordinal);
    }

    void markChanged(int ordinal) {
        changed.set(ordinal);
    }

    public void clearChanged() {
        changed.clear();
    }
}
