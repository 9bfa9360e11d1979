// Stand-in for the Kingdee Cosmic platform: base of a form operation.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    private String operateKey;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }
}
