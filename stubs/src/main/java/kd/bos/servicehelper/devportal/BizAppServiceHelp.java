// Stand-in for the Kingdee Cosmic platform: developer-portal look-ups (business applications).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;

public final class BizAppServiceHelp {

    private BizAppServiceHelp() {
    }

    public static DynamicObject getBizAppByFormID(String formId) {
        throw new UnsupportedOperationException("stand-in: business application of a form (needs the metadata registry)");
    }
}
