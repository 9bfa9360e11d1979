// Stand-in for the Kingdee Cosmic platform: application parameter look-ups (rows of bos_app_parameter).
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A parameter is a row of bos_app_parameter: number (the key), app (the application, blank for every one) and value
 * ("true"/"false" give a Boolean, else the text); the org and book of the AppParam are not told apart. The newest row
 * wins (a loaded row over the shipped default); no row: null.
 */
public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        QFilter app = new QFilter("app", "=", appParam.getAppId()).or(new QFilter("app", "=", " ")).or(new QFilter("app", "is null", null));
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_app_parameter", "value",
                new QFilter[] {new QFilter("number", "=", key), app}, "id desc", 1);
        if (rows.isEmpty()) {
            return null;
        }
        String value = rows.get(0).getString("value");
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.valueOf(value);
        }
        return value;
    }
}
