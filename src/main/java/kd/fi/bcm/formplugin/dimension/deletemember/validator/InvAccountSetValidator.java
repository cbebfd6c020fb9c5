/*
 * Blocks deletion of account members, or their descendants, when equity account settings
 * (bcm_invchangeacct) in the current model reference them; any other member tree always passes.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

public class InvAccountSetValidator extends AbstractDeleteMemberValidator {

    public InvAccountSetValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        // Only the account member tree is checked. Any other entity id returns empty without
        // running a query.
        if ("bcm_accountmembertree".equals(ctx.getEntityId())){
            long modelIdLong = ctx.getModelId();
            QFBuilder qfBuilder = new QFBuilder()
                    .add("model", "=", modelIdLong)
                    .and("account", "in", ctx.getAllMemberIds());
            if (QueryServiceHelper.exists("bcm_invchangeacct", qfBuilder.toArray())) {
                return Optional.of(ResManager.loadKDString("成员或者下级成员权益科目设置引用，删除失败。",
                        "InvAccountSetValidator_1", "fi-bcm-formplugin", new Object[0]));
            }
        }
        return Optional.empty();
    }
}
