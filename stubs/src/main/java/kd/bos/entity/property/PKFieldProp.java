// Stand-in for the Kingdee Cosmic platform: a field property that can serve as primary key or reference id.
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {

    public PKFieldProp() {
    }

    public PKFieldProp(Class<?> propertyType, Object defaultValue) {
        setPropertyType(propertyType);
        setDefaultValue(defaultValue);
    }
}
