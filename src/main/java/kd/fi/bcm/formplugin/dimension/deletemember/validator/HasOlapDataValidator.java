/*
 * Stops deletion when the OLAP store already holds balance data for the members being deleted. The
 * returned message names the dimension and up to ten member numbers, and the first non-empty
 * result decides it.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * 成员已存在报表数据，不可删除
 */
public class HasOlapDataValidator extends AbstractDeleteMemberValidator {

    public HasOlapDataValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    public int getWeight() {
        return 10;
    }

    @Override
    Optional<String> validate() {
        // %1$s takes the dimension number and %2$s the comma-joined member list.
        String msg = ResManager.loadKDString("维度“%1$s”下成员“%2$s”已经存在报表数据(余额)，删除失败。","DimensionDisplayList_185", SYSTEM_TYPE, new Object[0]);
        List<String> members = OlapServiceHelper.getHasOlapDataMembers(
                ctx.getModelNum(), ctx.getMemberNums(), ctx.getDimensionNum());
        if (!members.isEmpty()) return Optional.of(String.format(msg, ctx.getDimensionNum(), String.join(",", subList(members))));

        // For the entity tree, two more sets are checked in order: the organisation-relation
        // member numbers in the same dimension, then the related InternalCompany members, whose
        // message names InternalCompany instead.
        if ("bcm_entitymembertree".equals(ctx.getEntityId())){
            members = OlapServiceHelper.getHasOlapDataMembers(
                    ctx.getModelNum(), ctx.getOrgMembRelNums(), ctx.getDimensionNum());
            if (!members.isEmpty()) return Optional.of(String.format(msg, ctx.getDimensionNum(), String.join(",", subList(members))));

            members = OlapServiceHelper.getHasOlapDataMembers(
                    ctx.getModelNum(), ctx.getInternalCompanyMembers(), "InternalCompany");
            if (!members.isEmpty())	return Optional.of(String.format(msg, "InternalCompany", String.join(",", subList(members))));

        }
        return Optional.empty();
    }

    /**
     * Caps the list at its first ten entries for display, so 25 members become the first 10.
     * Shorter lists and null pass through unchanged, and a capped result is a subList view of the
     * input.
     */
    List<String> subList(List<String> members) {
        if (members != null && members.size() > 10){
            return members.subList(0, 10);
        }
        return members;
    }
}
