// Stand-in for the Kingdee Cosmic platform: an operation of an entity (key, type, parameter, operation plug-ins).
package kd.bos.metadata.entity.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.Plugin;

public class Operation extends AbstractElement {

    private String operationType;
    private OperationParameter parameter;
    private List<Plugin> plugins = new ArrayList<>();

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public OperationParameter getParameter() {
        return parameter;
    }

    public void setParameter(OperationParameter parameter) {
        this.parameter = parameter;
    }

    public List<Plugin> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<Plugin> plugins) {
        this.plugins = plugins;
    }
}
