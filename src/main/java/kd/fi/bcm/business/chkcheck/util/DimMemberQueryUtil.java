package kd.fi.bcm.business.chkcheck.util;

import java.util.List;
import java.util.Set;

public class DimMemberQueryUtil {

    public static Set<Object> findDimAllSonMembs(long arg0, String arg1, List<String> arg2) {
        // TODO behaviour
        return null;
    }
}
