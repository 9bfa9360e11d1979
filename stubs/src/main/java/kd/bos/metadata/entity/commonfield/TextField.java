// Stand-in for the Kingdee Cosmic platform: a text field.
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<String> {

    private int maxLength = 255;
    private int minLength;

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }
}
