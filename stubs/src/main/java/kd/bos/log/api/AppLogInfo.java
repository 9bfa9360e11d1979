// Stand-in for the Kingdee Cosmic platform: one entry of the operation log.
package kd.bos.log.api;

import java.io.Serializable;
import java.util.Date;

public class AppLogInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long userID;
    private long orgID;
    private String clientIP;
    private String clientType;
    private String bizAppID;
    private String bizObjID;
    private String opName;
    private String opDescription;
    private Date opTime;

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setOrgID(long orgID) {
        this.orgID = orgID;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public long getUserID() {
        return userID;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public String getOpName() {
        return opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public Date getOpTime() {
        return opTime;
    }

    @Override
    public String toString() {
        return opTime + " user=" + userID + " org=" + orgID + " app=" + bizAppID + " form=" + bizObjID
                + " " + opName + ": " + opDescription + " (" + clientType + " " + clientIP + ")";
    }
}
