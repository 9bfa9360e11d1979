// Stand-in for the Kingdee Cosmic platform: a property of a referenced base data that a base-data field also loads.
package kd.bos.entity.property;

public class RefProp {

    private String name;

    public RefProp() {
    }

    public RefProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
