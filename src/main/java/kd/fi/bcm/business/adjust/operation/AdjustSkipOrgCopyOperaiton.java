package kd.fi.bcm.business.adjust.operation;

import java.util.List;
import kd.fi.bcm.business.adjust.model.AdjustCopySetParam;

public class AdjustSkipOrgCopyOperaiton extends AdjustCopyOperation {

    public AdjustSkipOrgCopyOperaiton(long arg0, List<Long> arg1, AdjustCopySetParam arg2) {
    }
}
