// Stand-in for the Kingdee Cosmic platform: a pair of values.
package kd.bos.algo.util;

import java.io.Serializable;
import java.util.Objects;

public class Tuple2<T1, T2> implements Serializable {

    private static final long serialVersionUID = 1L;

    public T1 t1;
    public T2 t2;

    /** Used by JSON deserialisation (FAFReportDynFieldClass parses a Tuple2). */
    public Tuple2() {
    }

    public Tuple2(T1 t1, T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Tuple2 && Objects.equals(t1, ((Tuple2<?, ?>) obj).t1)
                && Objects.equals(t2, ((Tuple2<?, ?>) obj).t2);
    }

    @Override
    public int hashCode() {
        return Objects.hash(t1, t2);
    }

    @Override
    public String toString() {
        return "(" + t1 + ", " + t2 + ")";
    }
}
