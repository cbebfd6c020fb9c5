/*
 * Blocks deleting organization members when any investment share case set in the current model
 * still refers to one of the ids being removed, and returns a localized failure message; other
 * member forms pass without a query.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.invest.helper.InvShareCaseSetHelper;
import kd.fi.bcm.business.invest.model.InvShareCaseSet;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

import org.apache.commons.collections.CollectionUtils;

public class InvRelationSetValidator extends AbstractDeleteMemberValidator {

    public InvRelationSetValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        if ("bcm_entitymembertree".equals(ctx.getEntityId())) {
            // 投资方案分配设置中是否引用了待删除的组织
            long modelIdLong = ctx.getModelId();
            // The filter covers every id from getAllMemberIds, and the helper limits the lookup to
            // this model, so a single matching case set is enough to fail.
            QFBuilder qfBuilder = new QFBuilder().and("entity", "in", ctx.getAllMemberIds());
            List<InvShareCaseSet> invShareCaseSets = InvShareCaseSetHelper.queryBy(modelIdLong, qfBuilder);
            if (CollectionUtils.isNotEmpty(invShareCaseSets)) {
                return Optional.of(ResManager.loadKDString("权益查询参数投资方案分配设置引用，删除失败。", "InvRelationSetValidator_1", "fi-bcm-formplugin"));
            }
        }
        return Optional.empty();
    }
}
