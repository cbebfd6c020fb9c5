package kd.fi.bcm.business.allinone;

import kd.fi.bcm.business.allinone.model.OrgNode;

public class OrgBuilder {

    public static kd.fi.bcm.business.allinone.OrgBuilder build(Long arg0, Long arg1, Long arg2, Long arg3) {
        // Not done: OrgNode holds only a number, no id, children or merge data to build a tree with.
        return null;
    }

    public void extendDirectChildren(OrgNode arg0) {
        // Not done: OrgNode holds only a number, no id, children or merge data to build a tree with.
    }

    public OrgNode genOrgNode(Long arg0) {
        // Not done: OrgNode holds only a number, no id, children or merge data to build a tree with.
        return null;
    }
}
