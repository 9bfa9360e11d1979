// Stand-in for the Kingdee Cosmic platform: the parameter of a save operation.
package kd.bos.metadata.entity.operation;

public class SaveParameter extends OperationParameter {

    private String afterOperation;

    public void setAfterOperation(String afterOperation) {
        this.afterOperation = afterOperation;
    }
}
