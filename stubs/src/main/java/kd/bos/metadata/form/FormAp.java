// Stand-in for the Kingdee Cosmic platform: the root appearance of a form, holding its form plug-ins.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.Plugin;

public class FormAp extends ContainerAp<FormAp> {

    private final List<Plugin> plugins = new ArrayList<>();

    public List<Plugin> getPlugins() {
        return plugins;
    }
}
