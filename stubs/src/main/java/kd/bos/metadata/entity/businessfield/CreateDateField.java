// Stand-in for the Kingdee Cosmic platform: a date-and-time field filled with the creation time.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DateTimeField;

public class CreateDateField extends DateTimeField {
}
