package kd.fi.bcm.business.allinone.service.report;

import java.util.Collections;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;

/**
 * Merge-sums an organisation within the member scope of one template area (the run's template scope):
 * its direct children's cube cells of those members are summed into the organisation.
 */
public class ReportMergeExecuteService {

    private final OrgNode orgNode;

    public ReportMergeExecuteService(OrgNode orgNode) {
        this.orgNode = orgNode;
    }

    public void executeService(ExecuteContext executeContext) {
        MergeSumExecuteService.sumChildren(orgNode, executeContext,
            executeContext.getTmpscope() == null ? Collections.emptyMap() : executeContext.getTmpscope());
    }
}
