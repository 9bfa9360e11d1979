/*
 * Text-kind default value: the constructor tags it with MultiFuncFieldSelectEnum.TEXT and stores
 * the given string, read back through getValue.
 */
package kd.macc.faf.designer.field;

import kd.macc.faf.enums.MultiFuncFieldSelectEnum;

/**
 * 文本类型的默认值
 */
public class DefaultText extends DefaultField {
    private static final long serialVersionUID = -3528861304960137243L;
    private String value;

    public DefaultText(String value) {
        super(MultiFuncFieldSelectEnum.TEXT);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
