/*
 * Reads application parameters from the system parameter cache, scoped to the FAF application and
 * the root organization. Both flag readers return true when their parameter has no value.
 */
package kd.macc.faf.common;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.macc.faf.constant.FAFCommonConstans;

public class FAFSystemParamHelper {

    private static final String KEY_USE_ALGOX = "use_culcalgox";
    private static final String KEY_USE_CULCCACHE = "use_culccache";

    public static Boolean useAlgoX() {
        Object useAlgox = getParam(KEY_USE_ALGOX);
        // A stored value must be a Boolean to pass the cast; a missing value gives true, and the
        // same rule applies in useCalcCache.
        return useAlgox != null ? (Boolean) useAlgox : true;
    }

    public static Boolean useCalcCache() {
        Object useAlgox = getParam(KEY_USE_CULCCACHE);
        return useAlgox != null ? (Boolean) useAlgox : true;
    }

    public static Object getParam(String key) {
        AppParam appParam = getAppParam();
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

    private static AppParam getAppParam() {
        AppInfo appInfo = AppMetadataCache.getAppInfo(FAFCommonConstans.FAF_APPLICATION);
        String appId = appInfo.getId();
        // Rebuilt on every read, so each parameter lookup also resolves the application metadata
        // and the root organization id.
        return new AppParam(appId, "10", OrgUnitServiceHelper.getRootOrgId(), 0L);
    }
}
