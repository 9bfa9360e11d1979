// Stand-in for the Kingdee Cosmic platform: the operation service (runs an operation in the caller's process).
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.operation.OperationRunner;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        if (dataEntities == null || dataEntities.length == 0) {
            return new OperationResult();
        }
        return OperationRunner.run(operationKey, dataEntities[0].getDataEntityType().getName(), dataEntities, option);
    }
}
