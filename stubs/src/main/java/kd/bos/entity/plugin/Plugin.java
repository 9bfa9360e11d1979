// Stand-in for the Kingdee Cosmic platform: a plug-in registration in metadata (class, script, enabled).
package kd.bos.entity.plugin;

import java.io.Serializable;

public class Plugin implements Serializable {

    private static final long serialVersionUID = 1L;

    private String className;
    private String description;
    private String scriptNumber;
    private boolean enabled;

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

    public String getScriptNumber() {
        return scriptNumber;
    }

    public void setScriptNumber(String scriptNumber) {
        this.scriptNumber = scriptNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
