// Stand-in for the Kingdee Cosmic platform: the features of a field (whether it is imported, exported, ...).
package kd.bos.entity;

public class Features {

    private boolean importable = true;
    private boolean exportable = true;

    public void setImportable(boolean importable) {
        this.importable = importable;
    }

    public void setExportable(boolean exportable) {
        this.exportable = exportable;
    }
}
