/*
 * Holds one cell value of any type, unwrapping a Variant passed to the constructor, and reads
 * numbers and numeric text as BigDecimal. Arithmetic converts both sides with toBigDecimal, so a
 * non-numeric side counts as zero, and dividing by zero gives zero instead of throwing. Ordering
 * is numeric when both sides read as numbers, else by text. Equality and hash are numeric only for
 * values held as Number, ignoring scale.
 */
package kd.fi.bcm.spread.common.variant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Objects;

/**
 * A cell value of any kind, with number arithmetic for values that are numbers.
 */
public class Variant implements Serializable, Comparable<Variant> {

    private static final long serialVersionUID = 1L;

    public static final Variant zeroVariant = new Variant(BigDecimal.ZERO);

    private final Object value;

    public Variant(Object value) {
        // Unwrapping keeps value from ever being a Variant, so equals and getValue see the inner
        // object.
        this.value = value instanceof Variant ? ((Variant) value).value : value;
    }

    public Variant(double value) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 0.1 stays 0.1.
        this.value = BigDecimal.valueOf(value);
    }

    /** 10 to the given power. */
    public static Variant getTenPow(int pow) {
        // Only the scale changes: pow 3 gives 1E+3 and pow -2 gives 0.01.
        return new Variant(BigDecimal.ONE.scaleByPowerOfTen(pow));
    }

    public Object getValue() {
        return value;
    }

    public boolean isNull() {
        return value == null;
    }

    /** Null or empty text. */
    public boolean isEmpty() {
        return value == null || value.toString().trim().isEmpty();
    }

    public boolean isString() {
        return value instanceof String;
    }

    /** Whether the value is held as a number. */
    public boolean isNumber() {
        return value instanceof Number;
    }

    /** Whether the value is a number or text that reads as one. */
    public boolean isNumeric() {
        if (value instanceof Number) {
            return true;
        }
        if (value == null) {
            return false;
        }
        try {
            // Any BigDecimal syntax passes after trimming, including exponents such as "1e3".
            new BigDecimal(value.toString().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The value as a number; values that are not numeric give 0. */
    public BigDecimal toBigDecimal() {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (isNumeric()) {
            return new BigDecimal(value.toString().trim());
        }
        return BigDecimal.ZERO;
    }

    public Variant multiply(Variant other) {
        return new Variant(toBigDecimal().multiply(other.toBigDecimal()));
    }

    public Variant divide(Variant other) {
        BigDecimal divisor = other.toBigDecimal();
        if (divisor.signum() == 0) {
            return new Variant(BigDecimal.ZERO);
        }
        // DECIMAL128 keeps 34 significant digits, so 1 / 3 rounds instead of throwing on a
        // non-terminating result.
        return new Variant(toBigDecimal().divide(divisor, MathContext.DECIMAL128));
    }

    @Override
    public int compareTo(Variant other) {
        // Numeric text counts here, so text "2" sorts before 10, and text "1" compares 0 with
        // number 1 although equals gives false.
        if (isNumeric() && other != null && other.isNumeric()) {
            return toBigDecimal().compareTo(other.toBigDecimal());
        }
        return String.valueOf(value).compareTo(other == null ? "null" : String.valueOf(other.value));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Variant)) {
            return false;
        }
        Variant other = (Variant) o;
        if (isNumber() && other.isNumber()) {
            return toBigDecimal().compareTo(other.toBigDecimal()) == 0;
        }
        return Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Stripping trailing zeros makes 1.0 and 1.00 hash alike, as equals treats them as equal.
        return isNumber() ? toBigDecimal().stripTrailingZeros().hashCode() : Objects.hashCode(value);
    }

    @Override
    public String toString() {
        if (value instanceof BigDecimal) {
            // Plain text avoids exponents: 1E+3 prints as 1000.
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
