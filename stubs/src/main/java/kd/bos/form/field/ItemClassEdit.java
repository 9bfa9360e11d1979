// Stand-in for the Kingdee Cosmic platform: a field control whose base-data type comes from another field.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
