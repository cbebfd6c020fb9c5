package kd.fi.bcm.business.olap.scale;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CurrencyScaleHandler {

    public static Map<String,Integer> getAccountScale(long arg0, List<String> arg1) {
        // TODO behaviour
        return null;
    }

    public static Map<String,Integer> getAccountScale(long arg0, Set<String> arg1) {
        // TODO behaviour
        return null;
    }

    public static int getCurrencyScale(String arg0, String arg1, String arg2) {
        // TODO behaviour
        return 0;
    }

    public static int getNewCurrencyScale(long arg0, String arg1, String arg2, String arg3) {
        // TODO behaviour
        return 0;
    }

    public static BigDecimal handleByScaleEnum(BigDecimal arg0, int arg1) {
        // The value rounded half-up to the scale (decimal places); a negative scale leaves it as it is.
        if (arg0 == null || arg1 < 0) {
            return arg0;
        }
        return arg0.setScale(arg1, java.math.RoundingMode.HALF_UP);
    }
}
