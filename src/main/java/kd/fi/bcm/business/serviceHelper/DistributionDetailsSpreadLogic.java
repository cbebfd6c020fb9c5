package kd.fi.bcm.business.serviceHelper;

import java.util.Set;
import kd.fi.bcm.common.enums.DetailTypeEnum;

public class DistributionDetailsSpreadLogic {

    public DistributionDetailsSpreadLogic() {
    }

    public Set<String> chooseMethodByRange(String arg0, int arg1, Long arg2, String arg3, String arg4, String arg5) {
        // TODO behaviour
        return null;
    }

    public Set<String> chooseMethodByRange(String arg0, int arg1, Long arg2, String arg3, String arg4, DetailTypeEnum arg5) {
        // TODO behaviour
        return null;
    }
}
