/*
 * Blocks deleting period members when a scene member tree record in the same model lists any of
 * the context's member ids in its sceneperiod values. The check runs only when the context entity
 * is the period member tree; it returns the localized failure text, or an empty result.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * @description 删除的成员或者下级成员包含在成员树中已经设置了适用期间 不能删除
 */

public class ScenePeriodValidator extends AbstractDeleteMemberValidator {

    public ScenePeriodValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        if ("bcm_periodmembertree".equals(ctx.getEntityId())) {
            QFilter filter1 = new QFilter("model", "=", ctx.getModelId());
            // The sceneperiod values are matched through their fbasedataid sub-field, so a single
            // shared id is enough to block the delete.
            QFilter filter2 = new QFilter("sceneperiod.fbasedataid", "in", ctx.getAllMemberIds());
            if (QueryServiceHelper.exists("bcm_scenemembertree", new QFilter[]{filter1, filter2})) {
                return Optional.of(ResManager.loadKDString("成员或者下级成员已设置适用期间，删除失败。", "DimensionDisplayList_200", SYSTEM_TYPE));
            }
        }
        return Optional.empty();
    }
}
