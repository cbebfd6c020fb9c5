/*
 * Rejects deleting organization members that still have equity elimination working-paper data, and
 * lists each offending dimension combination in the message. The helper query receives a callback
 * that appends one formatted line per returned row, and the collected lines are joined under a
 * header.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.helper.InvElimPaperHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;
import kd.fi.bcm.formplugin.dimension.deletemember.MemberDelete;

public class InveLimSheetRefValidator extends AbstractDeleteMemberValidator {

	public InveLimSheetRefValidator(DelMembContext ctx) {
        super(ctx);
    }

	@Override
	Optional<String> validate() {
        if (!"bcm_entitymembertree".equals(ctx.getEntityId())) {
            return Optional.empty();
        }

        // 查询引用这些组织的权益抵销底稿
        Set<String> msg = new LinkedHashSet<>(16);
        // The LinkedHashSet keeps the header first and drops repeated lines; the callback formats
        // only scenario, year, period and org, so rows that differ only in the fifth value
        // collapse into one line.
        msg.add(ResManager.loadKDString("以下维度组合存在权益抵销底稿数据：", "DimensionDisplayList_211", SYSTEM_TYPE));
        String row = ResManager.loadKDString("【%1$s】【%2$s】【%3$s】【%4$s】", "DimensionDisplayList_205", SYSTEM_TYPE);
        DynamicObjectCollection dynamicObjects = InvElimPaperHelper.queryElimSheetByEntityIds(
                ctx.getAllMemberIds(),
                (scenario, year, period, org, number) -> msg.add(String.format(row, scenario, year, period, org)));
        if (!dynamicObjects.isEmpty()) {
            // Sets the context's display type to SHOW_MESSAGE before returning the newline-joined
            // list; the other validators here leave the display type unchanged.
            ctx.setResultShowType(MemberDelete.SHOW_MESSAGE);
            return Optional.of(String.join("\n", msg));
        }
        return Optional.empty();
    }
}
