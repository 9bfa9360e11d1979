// Stand-in for the Kingdee Cosmic platform: the appearance of a container control (flex layout of its children).
package kd.bos.metadata.form;

public abstract class ContainerAp<T> extends ControlAp<T> {

    private String alignItems;
    private String direction;
    private boolean wrap;

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }
}
