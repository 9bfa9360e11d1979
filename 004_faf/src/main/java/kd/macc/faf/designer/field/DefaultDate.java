/*
 * Date-kind default value: the constructor tags it with MultiFuncFieldSelectEnum.DATE and stores
 * the given date, read back through getDate.
 */
package kd.macc.faf.designer.field;

import java.util.Date;

import kd.macc.faf.enums.MultiFuncFieldSelectEnum;

/**
 * 日期类型的默认值
 */
public class DefaultDate extends DefaultField {
    private static final long serialVersionUID = 2975406718532180474L;
    private Date date;

    public DefaultDate(Date date) {
        super(MultiFuncFieldSelectEnum.DATE);
        this.date = date;
    }

    public Date getDate() {
        return date;
    }
}
