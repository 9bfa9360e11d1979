// Stand-in for the Kingdee Cosmic platform: an error (or validation message) of an operation about one data entity.
package kd.bos.entity.operate.result;

import java.io.Serializable;

public class OperateErrorInfo implements IOperateInfo, Serializable {

    private static final long serialVersionUID = 1L;

    private final Object pkValue;
    private final int dataEntityIndex;
    private final String message;

    public OperateErrorInfo(Object pkValue, int dataEntityIndex, String message) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.message = message;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
