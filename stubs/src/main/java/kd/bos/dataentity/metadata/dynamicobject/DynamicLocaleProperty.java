// Stand-in for the Kingdee Cosmic platform: the property holding an object's multi-language texts per language.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class DynamicLocaleProperty extends DynamicProperty {

    public DynamicLocaleProperty() {
        setPropertyType(OrmLocaleValue.class);
    }
}
