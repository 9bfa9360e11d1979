// Stand-in for the Kingdee Cosmic platform: a filter column of the common-filter view (value type, multi-select).
package kd.bos.metadata.filter;

public class CommonFilterColumnAp extends FilterColumnAp {

    private String type;
    private boolean multi;

    public void setType(String type) {
        this.type = type;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }
}
