/*
 * Base of the multi-function field default settings; it only carries the MultiFuncFieldSelectEnum
 * tag that tells subclasses apart.
 */
package kd.macc.faf.designer.field;

import java.io.Serializable;

import kd.macc.faf.enums.MultiFuncFieldSelectEnum;

/**
 * 多功能字段下拉菜单默认设置值类型类
 */
public class DefaultField implements Serializable {
    public static final long serialVersionUID = 1L;

    private MultiFuncFieldSelectEnum type;

    public DefaultField(MultiFuncFieldSelectEnum type) {
        this.type = type;
    }

    public MultiFuncFieldSelectEnum getType() {
        return type;
    }

    public void setType(MultiFuncFieldSelectEnum type) {
        this.type = type;
    }
}
