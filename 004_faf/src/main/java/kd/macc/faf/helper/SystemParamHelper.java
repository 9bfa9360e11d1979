/*
 * Reads the use_algox switch from an app's cached parameters. checkAlgoX stores the app id in a
 * shared static field that getParam then reads, so getParam uses whatever app was last set and
 * depends on checkAlgoX having run first.
 */
package kd.macc.faf.helper;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

public class SystemParamHelper {
    private static final Log logger = LogFactory.getLog(SystemParamHelper.class);

    /**
     * 应用标识
     */
    private static String APP_ID;
    private static final String KEY_USE_ALGOX = "use_algox";

    /**
     * Empty app id falls back to faf; a missing parameter counts as false.
     */
    public static boolean checkAlgoX(String appId) {
        APP_ID = StringUtils.isNotEmpty(appId) ? appId : "faf";
        Object param = getParam(KEY_USE_ALGOX);
        logger.info(String.format("algoX button status : %s", param));

        if (param == null) {
            return false;
        } else {
            return (boolean) param;
        }
    }

    public static Object getParam(String key) {
        AppParam appParam = getAppParam();
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    private static AppParam getAppParam() {
        AppInfo appInfo = AppMetadataCache.getAppInfo(APP_ID);
        String appId = appInfo.getId();
        // The parameter is looked up under the root org id, with the fixed values "10" and 0L, for
        // the app last stored.
        return new AppParam(appId, "10", OrgUnitServiceHelper.getRootOrgId(), 0L);
    }
}
