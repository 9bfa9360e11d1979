// Stand-in for the Kingdee Cosmic platform: the combo field that chooses the base-data entity of an item-class field.
package kd.bos.entity.property;

public class ItemClassTypeProp extends ComboProp {
}
