// Stand-in for the Kingdee Cosmic platform: a plug-in registered in metadata (class name, enabled).
package kd.bos.metadata;

public class Plugin {

    private String className;
    private String description;
    private boolean enabled;
    private String scriptNumber;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getScriptNumber() {
        return scriptNumber;
    }

    public void setScriptNumber(String scriptNumber) {
        this.scriptNumber = scriptNumber;
    }
}
