// Stand-in for the Kingdee Cosmic platform: application parameter look-ups.
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        throw new UnsupportedOperationException("stand-in: application parameter " + key + " (needs the database)");
    }
}
