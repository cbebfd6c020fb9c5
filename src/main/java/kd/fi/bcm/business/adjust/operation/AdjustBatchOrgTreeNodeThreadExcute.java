package kd.fi.bcm.business.adjust.operation;

import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;

public class AdjustBatchOrgTreeNodeThreadExcute {
    private OrgTreeNode orgTreeNode;

    public AdjustBatchOrgTreeNodeThreadExcute(AdjustOperationContext actx, Long selectedNodeId, AdjustBatchCreateParam adjustBatchCreateParam, AdjRecordLog log) {
    }

    public void excute() {
        // TODO behaviour
    }

    public void setOrgTreeNode(OrgTreeNode orgTreeNode) {
        this.orgTreeNode = orgTreeNode;
    }
}
