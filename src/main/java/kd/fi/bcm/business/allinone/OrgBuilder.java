package kd.fi.bcm.business.allinone;

import kd.fi.bcm.business.allinone.model.OrgNode;

public class OrgBuilder {

    public static kd.fi.bcm.business.allinone.OrgBuilder build(Long arg0, Long arg1, Long arg2, Long arg3) {
        // TODO behaviour
        return null;
    }

    public void extendDirectChildren(OrgNode arg0) {
        // TODO behaviour
    }

    public OrgNode genOrgNode(Long arg0) {
        // TODO behaviour
        return null;
    }
}
