// Stand-in for the Kingdee Cosmic platform: base of an operation validator; collects its messages in a ValidateResult.
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private String entityKey;
    private String operateKey;
    private OperateOption option = OperateOption.create();
    private ValidateContext validateContext;
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void setValidateContext(ValidateContext validateContext) {
        this.validateContext = validateContext;
        if (validateContext.getEntityKey() != null) {
            entityKey = validateContext.getEntityKey();
        }
        if (validateContext.getOperateKey() != null) {
            operateKey = validateContext.getOperateKey();
        }
        if (validateContext.getOption() != null) {
            option = validateContext.getOption();
        }
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateResult.addErrorInfo(new OperateErrorInfo(dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(), message));
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }
}
