// Stand-in for the Kingdee Cosmic platform: developer-portal page actions.
package kd.bos.devportal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.standin.designer.FormDesigns;

public class DevportalUtil {

    /** Deletes the saved form of this metadata id with its entity and tables; "success", and "message" when it failed. */
    public static Map<String, Object> deletePage(String formId, String bizUnitId, Boolean deleteAll, String bizAppId,
            String devType, String pageType, String entityNumber) {
        Map<String, Object> result = new HashMap<>();
        boolean deleted = FormDesigns.delete(formId);
        result.put("success", deleted);
        if (!deleted) {
            result.put("message", "No saved form has the id " + formId + ".");
        }
        return result;
    }
}
