/*
 * Refuses deletion from the scene member tree when any scene member record points at one of the
 * members being deleted through its scenequote field; other entities pass unchecked.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * @description 删除的成员或者下级成员包含在成员树中已经被其他情景成员引用 不能删除
 */
public class SceneQuoteValidator extends AbstractDeleteMemberValidator {

    public SceneQuoteValidator(DelMembContext delMembContext) {
        super(delMembContext);
    }

    @Override
    Optional<String> validate() {
        if ("bcm_scenemembertree".equals(ctx.getEntityId())) {
            // There is no model filter here, so a reference from a scene tree record in any model
            // blocks the deletion.
            if (QueryServiceHelper.exists("bcm_scenemembertree", new QFilter("scenequote", "in", ctx.getAllMemberIds()).toArray())) {
                return Optional.of(ResManager.loadKDString("成员已经被其它情景成员引用，删除失败。", "DimensionDisplayList_197", SYSTEM_TYPE));
            }
        }
        return Optional.empty();
    }

}
