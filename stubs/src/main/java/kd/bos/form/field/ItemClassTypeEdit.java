// Stand-in for the Kingdee Cosmic platform: a field control choosing the base-data type of an item-class field.
package kd.bos.form.field;

public class ItemClassTypeEdit extends FieldEdit {
}
