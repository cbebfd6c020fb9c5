package kd.fi.bcm.business.period;

import java.util.List;

public class PeriodConstant {

    public static String getOrgSelectStr() {
        // TODO behaviour
        return null;
    }

    public static List<String> getProperties(String arg0) {
        // TODO behaviour
        return null;
    }
}
