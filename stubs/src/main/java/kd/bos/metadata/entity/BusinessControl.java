// Stand-in for the Kingdee Cosmic platform: the business switches of an entity (import allowed, Qing analysis).
package kd.bos.metadata.entity;

public class BusinessControl {

    private boolean enableImport;
    private boolean qingAnalysis;

    public boolean isEnableImport() {
        return enableImport;
    }

    public void setEnableImport(boolean enableImport) {
        this.enableImport = enableImport;
    }

    public boolean isQingAnalysis() {
        return qingAnalysis;
    }

    public void setQingAnalysis(boolean qingAnalysis) {
        this.qingAnalysis = qingAnalysis;
    }
}
