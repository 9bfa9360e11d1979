/*
 * Builds String-keyed HashMaps fluently: kv and list put an entry and return the same map, and kv
 * with an MM callback nests a fresh M filled by that callback.
 */
package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class M extends HashMap<String, Object> {

    public static M map() {
        return new M();
    }

    public static Map<String, Object> map(String k, Object v) {
        // Returns an immutable singleton map rather than an M, so it cannot be chained or added
        // to.
        return Collections.singletonMap(k, v);
    }

    public M kv(String k, Object v) {
        put(k, v);
        return this;
    }

    public M kv(String k, MM mm) {
        put(k, mm.map(M.map()));
        return this;
    }

    public M list(String k, Object... list) {
        // Stores the varargs array itself, not a List.
        put(k, list);
        return this;
    }

    public static List<String> strArraylist(String ... elements){
        // Copies the elements into a mutable ArrayList, unlike the fixed-size list that
        // Arrays.asList returns.
        return new ArrayList<>(Arrays.asList(elements));
    }

    public static List<Object> objectArraylist(Object ...elements){
        return new ArrayList<>(Arrays.asList(elements));
    }

}
