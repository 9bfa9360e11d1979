// Stand-in for the Kingdee Cosmic platform: a date/time field.
package kd.bos.entity.property;

import java.util.Date;

public class DateTimeProp extends FieldProp {

    public DateTimeProp() {
        super(null, Date.class, null);
    }
}
