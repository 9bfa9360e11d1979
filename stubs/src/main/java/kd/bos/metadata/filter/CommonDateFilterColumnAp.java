// Stand-in for the Kingdee Cosmic platform: a common filter column on a date field.
package kd.bos.metadata.filter;

public class CommonDateFilterColumnAp extends CommonFilterColumnAp {

    private boolean custom;

    public void setCustom(boolean custom) {
        this.custom = custom;
    }
}
