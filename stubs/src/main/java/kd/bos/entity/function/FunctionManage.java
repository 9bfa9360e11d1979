// Stand-in for the Kingdee Cosmic platform: the registry of user-defined expression functions, by name.
package kd.bos.entity.function;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    /** The stand-in platform registers no functions of its own. */
    private final Map<String, BOSUDFunction> funcMap = new ConcurrentHashMap<>();

    public static FunctionManage get() {
        return INSTANCE;
    }

    public Map<String, BOSUDFunction> getFuncMap() {
        return funcMap;
    }
}
