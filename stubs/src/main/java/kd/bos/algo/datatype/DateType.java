// Stand-in for the Kingdee Cosmic platform: the Algo date type (java.util.Date values).
package kd.bos.algo.datatype;

import java.util.Date;

import kd.bos.algo.DataType;

public class DateType extends DataType {

    private static final long serialVersionUID = 1L;

    public DateType() {
        super("Date", Date.class);
    }
}
