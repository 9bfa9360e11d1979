// Stand-in for the Kingdee Cosmic platform: a large text field.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
