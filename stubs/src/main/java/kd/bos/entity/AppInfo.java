// Stand-in for the Kingdee Cosmic platform: the description of an application (its id and number).
package kd.bos.entity;

public class AppInfo {

    private String id;
    private String appId;

    public AppInfo() {
    }

    public AppInfo(String id, String appId) {
        this.id = id;
        this.appId = appId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The application number ("pa"). */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
