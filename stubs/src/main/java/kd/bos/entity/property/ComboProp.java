// Stand-in for the Kingdee Cosmic platform: a drop-down (combo) field: a string value out of fixed items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        super(null, String.class, null);
    }

    /** A combo holds its item's value as text (a number or a char given for it is taken as its text). */
    @Override
    public void setValueFast(Object dataEntity, Object value) {
        super.setValueFast(dataEntity, value == null || value instanceof String ? value : value.toString());
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
