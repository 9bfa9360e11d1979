// Stand-in for the Kingdee Cosmic platform: an Algo function keeping the rows it accepts.
package kd.bos.algo;

import java.io.Serializable;

public abstract class FilterFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract boolean test(Row row);
}
