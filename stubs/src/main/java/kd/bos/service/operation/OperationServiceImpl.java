// Stand-in for the Kingdee Cosmic platform: the operation service (runs an operation in the caller's process).
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        throw new UnsupportedOperationException("stand-in: operation runner (" + operationKey + ")");
    }
}
