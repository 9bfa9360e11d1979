// Stand-in for the Kingdee Cosmic platform: the key of an application's parameters (app, org view, org, book).
package kd.bos.entity.param;

import java.io.Serializable;

public class AppParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String appId;
    private final String viewType;
    private final Long orgId;
    private final Long actBookId;

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getActBookId() {
        return actBookId;
    }
}
