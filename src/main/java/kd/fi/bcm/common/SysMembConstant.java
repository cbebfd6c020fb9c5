package kd.fi.bcm.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Preset members with a fixed meaning.
 */
public class SysMembConstant {

    /** The preset exchange rate accounts. */
    public static final List<String> rateNumbers = Collections.unmodifiableList(Arrays.asList(
        "ExchangeRate", "AvgRate", "EndRate", "AverageRate", "ClosingRate", "UserdefinedRate"));

    /** The currency members that stand for a currency of the organisation: entity, parent, default currency. */
    public static final List<String> CurrencyVariable = Collections.unmodifiableList(Arrays.asList("EC", "PC", "DC"));

    private SysMembConstant() {
    }
}
