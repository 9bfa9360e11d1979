// Stand-in for the Kingdee Cosmic platform: a column of a list's grid view (the field it shows).
package kd.bos.metadata.list;

import kd.bos.metadata.form.ControlAp;

public class ListColumnAp extends ControlAp<ListColumnAp> {

    private String listFieldId;
    private String columnOrderAndFilter;
    private String seqColumnType;
    private String order;

    public String getListFieldId() {
        return listFieldId;
    }

    public void setListFieldId(String listFieldId) {
        this.listFieldId = listFieldId;
    }

    public void setColumnOrderAndFilter(String columnOrderAndFilter) {
        this.columnOrderAndFilter = columnOrderAndFilter;
    }

    public void setSeqColumnType(String seqColumnType) {
        this.seqColumnType = seqColumnType;
    }

    public void setOrder(String order) {
        this.order = order;
    }
}
