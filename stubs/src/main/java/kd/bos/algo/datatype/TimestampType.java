// Stand-in for the Kingdee Cosmic platform: the Algo timestamp type (java.sql.Timestamp values).
package kd.bos.algo.datatype;

import java.sql.Timestamp;

import kd.bos.algo.DataType;

public class TimestampType extends DataType {

    private static final long serialVersionUID = 1L;

    public TimestampType() {
        super("Timestamp", Timestamp.class);
    }
}
