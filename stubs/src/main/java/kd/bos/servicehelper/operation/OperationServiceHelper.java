// Stand-in for the Kingdee Cosmic platform: runs an entity operation (save, delete...) with its plug-ins and validators.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.operation.OperationRunner;

public final class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationRunner.run(operationKey, entityNumber, dataEntities, option);
    }
}
