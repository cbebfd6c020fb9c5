package kd.fi.bcm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Number conversions and checks of investment amounts.
 */
public class InvestUtils {

    /** Largest amount an investment amount field holds (precision 19, scale 6). */
    private static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999.999999");

    private InvestUtils() {
    }

    /** The value as a number; null, empty or non-numeric values give 0. */
    public static BigDecimal convertToBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.toString().trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static Double convertToDouble(Object value) {
        return value == null ? null : convertToBigDecimal(value).doubleValue();
    }

    /** The value as an integer; the default when it is none. */
    public static Integer convertToInteger(Object value, int defaultValue) {
        if (value == null || value.toString().trim().isEmpty()) {
            return defaultValue;
        }
        try {
            return new BigDecimal(value.toString().trim()).intValue();
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean isNullDouble(Double value) {
        return value == null || value == 0d;
    }

    /** Whether the amount fits an amount field (true when it does). */
    public static boolean checkAmountOutOfRange(BigDecimal amount) {
        return amount == null || amount.abs().compareTo(MAX_AMOUNT) <= 0;
    }

    /**
     * Marks the investment change rows as changed ("ischange") when their change scale or amount is set,
     * so the change records are written with the model's other investment data.
     */
    public static void updateInvChangeStatus(long modelId, DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            if (row.getDataEntityType().getProperties().containsKey("ischange")) {
                boolean changed = convertToBigDecimal(row.get("changescale")).signum() != 0
                        || convertToBigDecimal(row.get("changeamount")).signum() != 0;
                row.set("ischange", changed);
            }
        }
    }
}
