// Stand-in for the Kingdee Cosmic platform: one item of a combo field (value and display name).
package kd.bos.entity;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    /**
     * This stub drops the imageKey argument and keeps no image for the item, where the platform's
     * ValueMapItem stores it with the value and name.
     */
    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ValueMapItem && Objects.equals(value, ((ValueMapItem) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
