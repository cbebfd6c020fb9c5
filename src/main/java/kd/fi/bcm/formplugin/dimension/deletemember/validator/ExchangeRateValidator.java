/*
 * Blocks deletion of Year, Period, Currency, Scenario, Account or Entity members, or their
 * descendants, when exchange-rate data or rate formulas reference them. Members of other
 * dimensions always pass. Two existence queries run in order, and the first hit returns its own
 * localized message.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

public class ExchangeRateValidator extends AbstractDeleteMemberValidator {
	public ExchangeRateValidator(DelMembContext ctx) {
		super(ctx);
	}

	@Override
	Optional<String> validate() {
		List<String> dimensions =
				Arrays.asList("Year",
						"Period",
						"Currency",
						"Scenario",
						"Account",
						"Entity"
				);
		// The ids from getAllMemberIds are tested against every reference column, whichever of the
		// listed dimensions is being deleted.
		if (dimensions.contains(ctx.getDimensionNum())){
			QFilter qModel = new QFilter("model","=",ctx.getModelId());
			QFilter qSourceId = new QFilter("source", "in", ctx.getAllMemberIds());
			QFilter qTargetId = new QFilter("target", "in", ctx.getAllMemberIds());
			QFilter qEntityId = new QFilter("entity", "in", ctx.getAllMemberIds());
			QFilter qsceneId = new QFilter("scene", "in", ctx.getAllMemberIds());
			QFilter qfyId = new QFilter("fy", "in", ctx.getAllMemberIds());
			QFilter qperiodId = new QFilter("period", "in", ctx.getAllMemberIds());
			// A rate row in the model matches if any one of entity, scene, fy, period, source or
			// target holds a listed id.
			if (QueryServiceHelper.exists("bcm_exchagerate", new QFilter[] {qModel.and(qEntityId.or(qsceneId).or(qfyId).or(qperiodId).or(qSourceId).or(qTargetId))})){
				return Optional.of(ResManager.loadKDString("成员或者下级成员被汇率管理引用，删除失败。", "DimensionDisplayList_69", SYSTEM_TYPE, new Object[0]));
			}
			QFilter qFilter = new QFilter("model","=",ctx.getModelId());
			QFilter enFilter = new QFilter("entity","in", ctx.getAllMemberIds());
			enFilter.or("account", "in", ctx.getAllMemberIds());
			// Rate formulas are matched on entity or account only, and only after no exchange-rate
			// row was found.
			if (QueryServiceHelper.exists("bcm_rateformula", new QFilter[] {qFilter.and(enFilter)})){
				return Optional.of(ResManager.loadKDString("成员或者下级成员被汇率公式引用，删除失败。", "DimensionDisplayList_212", SYSTEM_TYPE, new Object[0]));
			}
		}
		return Optional.empty();
	}
}
