// Stand-in for the Kingdee Cosmic platform: a field referring to base data of another entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IBasedataField {

    String getBaseEntityId();

    DynamicObjectType getComplexType();
}
