package kd.fi.bcm.business.adjust.operation;

import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;

public class AdjustBatchOrgTreeNodeThreadExcute {
    private OrgTreeNode orgTreeNode;

    public AdjustBatchOrgTreeNodeThreadExcute(AdjustOperationContext arg0, Long arg1, AdjustBatchCreateParam arg2, AdjRecordLog arg3) {
    }

    public void excute() {
        // TODO behaviour
    }

    public void setOrgTreeNode(OrgTreeNode orgTreeNode) {
        this.orgTreeNode = orgTreeNode;
    }
}
