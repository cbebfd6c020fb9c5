// Stand-in for the host platform: the sum of a number column of a list, with how to show it.
package kd.bos.entity.list;

import java.io.Serializable;
import java.math.BigDecimal;

public class SummaryResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String fieldKey;
    private BigDecimal value;
    private NumberPrecision numberPrecision = new NumberPrecision();

    public SummaryResult(String fieldKey, BigDecimal value) {
        this.fieldKey = fieldKey;
        this.value = value;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }

    public void setNumberPrecision(NumberPrecision numberPrecision) {
        this.numberPrecision = numberPrecision;
    }

    /** The shown text of the sum. */
    public String getText() {
        if (value == null) {
            return "";
        }
        BigDecimal shown = numberPrecision.getPrecision() < 0 ? value
                : value.setScale(numberPrecision.getPrecision(), java.math.RoundingMode.HALF_UP);
        if (numberPrecision.isStripTrailingZeros()) {
            shown = shown.stripTrailingZeros();
        }
        return shown.toPlainString();
    }

    /** Decimals of a shown number. */
    public static class NumberPrecision implements Serializable {
        private static final long serialVersionUID = 1L;
        private int precision = -1;
        private boolean stripTrailingZeros;

        public int getPrecision() {
            return precision;
        }

        public void setPrecision(int precision) {
            this.precision = precision;
        }

        public boolean isStripTrailingZeros() {
            return stripTrailingZeros;
        }

        public void setStripTrailingZeros(boolean stripTrailingZeros) {
            this.stripTrailingZeros = stripTrailingZeros;
        }
    }
}
