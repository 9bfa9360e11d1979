// Stand-in for the Kingdee Cosmic platform: a common filter column on a base-data field.
package kd.bos.metadata.filter;

public class CommonBaseDataFilterColumnAp extends CommonFilterColumnAp {

    private String baseEntityId;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
