// Stand-in for the Kingdee Cosmic platform: a base-data field referring to a group (classification) entity.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {
}
