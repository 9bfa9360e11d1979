// Stand-in for the Kingdee Cosmic platform: an integer field.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class IntegerField extends Field<BigDecimal> {
}
