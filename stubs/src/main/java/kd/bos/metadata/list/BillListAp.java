// Stand-in for the Kingdee Cosmic platform: the appearance of a list control over an entity.
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public class BillListAp extends ControlAp<BillListAp> {

    private String entityId;
    private String queryType;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }
}
