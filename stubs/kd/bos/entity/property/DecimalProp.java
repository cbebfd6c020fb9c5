// Stand-in for the host platform: a decimal field with its range.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    private BigDecimal min;
    private BigDecimal max;

    public DecimalProp() {
        setPropertyType(BigDecimal.class);
        setDefValue(BigDecimal.ZERO);
    }

    /** A decimal field of that name, 0 at first. */
    public DecimalProp(String name) {
        this();
        setName(name);
    }

    private boolean zeroShow;

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public BigDecimal getMin() {
        return min;
    }

    public void setMin(BigDecimal min) {
        this.min = min;
    }

    public BigDecimal getMax() {
        return max;
    }

    public void setMax(BigDecimal max) {
        this.max = max;
    }

    /** "12.5%" as "0.125"; other text as it is. */
    public static String percentToDoubleString(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        if (s.endsWith("%")) {
            return new BigDecimal(s.substring(0, s.length() - 1).trim()).divide(BigDecimal.valueOf(100)).toPlainString();
        }
        return s;
    }
}
