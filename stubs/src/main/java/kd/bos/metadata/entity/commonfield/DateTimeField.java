// Stand-in for the Kingdee Cosmic platform: a date-and-time field.
package kd.bos.metadata.entity.commonfield;

public class DateTimeField extends DateField {
}
