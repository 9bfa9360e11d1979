// Stand-in for the Kingdee Cosmic platform: developer-portal page actions.
package kd.bos.devportal.util;

import java.util.Map;

public class DevportalUtil {

    public static Map<String, Object> deletePage(String formId, String bizUnitId, Boolean deleteAll, String bizAppId,
            String devType, String pageType, String entityNumber) {
        throw new UnsupportedOperationException("stand-in: metadata registry (DevportalUtil.deletePage)");
    }
}
