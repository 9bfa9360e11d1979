// Stand-in for the Kingdee Cosmic platform: tells whether a field value counts as empty (for required-field checks).
package kd.bos.entity.property;

public interface IValueComparator {

    boolean isEmpty(Object value);
}
