package kd.fi.bcm.business.allinone;

import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/** Builds the organisation nodes of a merge run from the model's organisation tree (bcm_entitymembertree). */
public class OrgBuilder {

    private static final String ENTITY = "bcm_entitymembertree";

    private final long modelId;

    private OrgBuilder(long modelId) {
        this.modelId = modelId;
    }

    /** A builder over the organisations of the model (one tree, whatever the scenario, year and period of the run). */
    public static kd.fi.bcm.business.allinone.OrgBuilder build(Long modelId, Long scenarioId, Long fyId, Long periodId) {
        return new OrgBuilder(modelId);
    }

    /** Adds the organisation's direct children (the members right below it in the tree) to its node. */
    public void extendDirectChildren(OrgNode orgNode) {
        IDNumberTreeNode member = MemberReader.findMemberById(modelId, ENTITY, orgNode.getId());
        orgNode.getChildren().clear();
        for (IDNumberTreeNode child : member.getChildren()) {
            orgNode.getChildren().add(new OrgNode(child.getId(), child.getNumber()));
        }
    }

    /** The node of the organisation (member id); its children are not read yet. */
    public OrgNode genOrgNode(Long orgId) {
        IDNumberTreeNode member = MemberReader.findMemberById(modelId, ENTITY, orgId);
        return new OrgNode(member.getId(), member.getNumber());
    }
}
