// Stand-in for the Kingdee Cosmic platform: developer-portal look-ups (business applications).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.designer.FormDesigns;
import kd.bos.standin.meta.MetadataRegistry;

public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    /**
     * The bos_devportal_bizapp row of a form: a saved form's bizapp id (t_meta_formdesign), for a form of the registry
     * the application its description names ("appId", the bizapp's number); null when there is none.
     */
    public static DynamicObject getBizAppByFormID(String formId) {
        String bizAppId = FormDesigns.bizAppIdOf(formId);
        if (bizAppId != null && !bizAppId.isBlank()) {
            return BusinessDataServiceHelper.loadSingle(bizAppId, "bos_devportal_bizapp");
        }
        String appNumber = MetadataRegistry.exists(formId) ? MetadataRegistry.json(formId).getString("appId") : null;
        if (appNumber == null || appNumber.isBlank()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", new QFilter[] {new QFilter("number", "=", appNumber)});
    }
}
