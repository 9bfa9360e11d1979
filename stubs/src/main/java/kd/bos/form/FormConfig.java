// Stand-in for the Kingdee Cosmic platform: the runtime configuration of a form.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;

public class FormConfig {

    private LocaleString caption;
    private final List<Plugin> plugins = new ArrayList<>();

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
