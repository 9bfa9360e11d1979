// Stand-in for the Kingdee Cosmic platform: a long integer field.
package kd.bos.metadata.entity.commonfield;

import java.math.BigDecimal;

public class BigIntField extends Field<BigDecimal> {
}
