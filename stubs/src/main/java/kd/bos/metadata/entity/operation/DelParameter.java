// Stand-in for the Kingdee Cosmic platform: the parameter of a delete operation.
package kd.bos.metadata.entity.operation;

public class DelParameter extends OperationParameter {

    private String operationKey;
    private String listDelScope;

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setListDelScope(String listDelScope) {
        this.listDelScope = listDelScope;
    }
}
