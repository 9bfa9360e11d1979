// Stand-in for the Kingdee Cosmic platform: a check-box (boolean) field.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {

    public BooleanProp() {
        super(null, Boolean.class, Boolean.FALSE);
    }
}
