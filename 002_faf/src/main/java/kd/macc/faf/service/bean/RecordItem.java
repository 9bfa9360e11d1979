/*
 * Holds the open or closed state of one period-control record, keyed by organisation id and period
 * id. A period check's result lists such items; for example, its close items are the records found
 * closed.
 */
package kd.macc.faf.service.bean;

import java.io.Serializable;

/**
 * 期间管理记录（组织 + 期间）的开关账状态
 */
public class RecordItem implements Serializable {

    /**
     * Fixed version id for Java serialization. Changing it makes instances serialized earlier
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 期间管理记录id
     */
    private Object id;

    private long orgId;

    private long periodId;

    /**
     * true：打开；false：关闭
     */
    private boolean openStatus;

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public boolean isOpenStatus() {
        return openStatus;
    }

    public void setOpenStatus(boolean openStatus) {
        this.openStatus = openStatus;
    }
}
