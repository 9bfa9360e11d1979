// Stand-in for the Kingdee Cosmic platform: the runtime type of an entry (detail table) of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {

    private static final long serialVersionUID = 1L;

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }
}
