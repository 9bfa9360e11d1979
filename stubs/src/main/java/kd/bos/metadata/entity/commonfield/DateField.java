// Stand-in for the Kingdee Cosmic platform: a date field (default value as text).
package kd.bos.metadata.entity.commonfield;

public class DateField extends Field<String> {
}
