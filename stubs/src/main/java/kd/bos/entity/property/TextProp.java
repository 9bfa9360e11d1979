// Stand-in for the Kingdee Cosmic platform: a text field.
package kd.bos.entity.property;

public class TextProp extends VarcharProp {
}
