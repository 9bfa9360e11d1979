// Stand-in for the Kingdee Cosmic platform: a flexible (auxiliary dimensions) field referring to a flex entity.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
