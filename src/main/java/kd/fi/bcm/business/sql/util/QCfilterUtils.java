package kd.fi.bcm.business.sql.util;

import kd.fi.bcm.common.util.QFBuilder;

public class QCfilterUtils {

    public static QFBuilder getFyAndPeriodFilter(String arg0, String arg1, String arg2, String arg3) {
        // TODO behaviour
        return null;
    }

    public static String[] getNextPeriod(String arg0, String arg1, String arg2, String arg3) {
        // TODO behaviour
        return null;
    }
}
