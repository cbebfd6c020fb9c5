package kd.fi.bcm.business.permission.cache;

import java.util.Set;
import kd.fi.bcm.common.enums.RangeEnum;

public class MembBaseItem {

    public MembBaseItem(String arg0, Long arg1, String arg2, String arg3, RangeEnum arg4, boolean arg5, Object arg6) {
    }

    public MembBaseItem(String arg0, Long arg1, String arg2, String arg3, boolean arg4, boolean arg5, Object arg6) {
    }

    public Set<String> matchItem4UnmodifiableSet() {
        // TODO behaviour
        return null;
    }
}
