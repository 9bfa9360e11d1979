// Stand-in for the Kingdee Cosmic platform: a scheme filter column on a base-data field.
package kd.bos.metadata.filter;

public class SchemeBaseDataFilterColumnAp extends SchemeFilterColumnAp {

    private String baseEntityId;

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
