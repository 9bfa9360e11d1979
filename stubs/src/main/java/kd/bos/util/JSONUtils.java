// Stand-in for the Kingdee Cosmic platform: JSON conversion (through fastjson).
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public final class JSONUtils {

    private JSONUtils() {
    }

    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(value);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * ignoreUnknown is unused; fastjson skips unknown fields whatever it holds.
     */
    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) throws IOException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
