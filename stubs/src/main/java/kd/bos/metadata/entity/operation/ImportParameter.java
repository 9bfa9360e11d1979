// Stand-in for the Kingdee Cosmic platform: the parameter of an import operation (its import plug-ins as JSON).
package kd.bos.metadata.entity.operation;

public class ImportParameter extends OperationParameter {

    private String plugins;

    public String getPlugins() {
        return plugins;
    }

    public void setPlugins(String plugins) {
        this.plugins = plugins;
    }
}
