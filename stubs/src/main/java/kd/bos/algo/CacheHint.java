// Stand-in for the Kingdee Cosmic platform: how long a cached data set is kept.
package kd.bos.algo;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class CacheHint implements Serializable {

    private static final long serialVersionUID = 1L;

    private long timeout = 10;
    private TimeUnit unit = TimeUnit.MINUTES;

    public static CacheHint getDefault() {
        return new CacheHint();
    }

    public void setTimeout(long timeout, TimeUnit unit) {
        this.timeout = timeout;
        this.unit = unit;
    }

    public long getTimeout() {
        return timeout;
    }

    public TimeUnit getUnit() {
        return unit;
    }
}
