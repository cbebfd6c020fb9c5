package kd.fi.bcm.business.allinone.service.report;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;

public class MergeSumExecuteService {

    public MergeSumExecuteService(OrgNode arg0) {
    }

    public void executeService(ExecuteContext arg0) {
        // Not done: merge-summing an org node needs the consolidation calculation engine, which is not in this repo.
    }
}
