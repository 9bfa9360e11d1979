// Stand-in for the Kingdee Cosmic platform: a base-data field whose referenced entity is chosen per row by an ItemClassTypeProp.
package kd.bos.entity.property;

public class ItemClassProp extends BasedataProp {

    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }
}
