package kd.fi.bcm.business.allinone.service.report;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;

public class ReportMergeExecuteService {

    public ReportMergeExecuteService(OrgNode arg0) {
    }

    public void executeService(ExecuteContext arg0) {
        // TODO behaviour
    }
}
