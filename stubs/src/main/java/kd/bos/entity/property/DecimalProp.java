// Stand-in for the Kingdee Cosmic platform: a decimal (number) field.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {

    private int precision = 23;
    private int scale = 10;

    public DecimalProp() {
        super(null, BigDecimal.class, BigDecimal.ZERO);
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
