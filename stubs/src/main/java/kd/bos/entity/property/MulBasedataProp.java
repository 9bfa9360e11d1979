// Stand-in for the Kingdee Cosmic platform: a multi-select base-data field: rows of its item type hold the referenced objects in the BasedataProp "fbasedataid".
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty implements IBasedataField {

    private String baseEntityId;
    private static final String REF_BASE_PROP = "fbasedataid";

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    @Override
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The base-data property of the item type that holds each referenced object. */
    public IDataEntityProperty getRefBaseProp() {
        return getItemType() == null ? null : getItemType().getProperty(REF_BASE_PROP);
    }

    @Override
    public DynamicObjectType getComplexType() {
        IDataEntityProperty refBaseProp = getRefBaseProp();
        return refBaseProp instanceof BasedataProp ? ((BasedataProp) refBaseProp).getComplexType() : null;
    }

    @Override
    protected DynamicObjectCollection createCollection(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getItemType(), owner);
    }
}
