// Stand-in for the Kingdee Cosmic platform: an expression context over a data entity (may be null).
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;

public class BOSExpressionContext implements ExpressionContext {

    private final DynamicObject dataEntity;

    public BOSExpressionContext(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
