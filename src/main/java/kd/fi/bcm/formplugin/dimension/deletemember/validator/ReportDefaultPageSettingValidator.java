/*
 * Stops deleting members used in the model's report default-page dimension settings. It loads
 * every setting of the model and collects the member ids of detail rows whose dimension's
 * memberform equals the context's entity id. The delete fails if that set overlaps the deletion
 * set.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

public class ReportDefaultPageSettingValidator extends AbstractDeleteMemberValidator {
    public ReportDefaultPageSettingValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        QFilter qModel = new QFilter("model", "=", ctx.getModelId());
        DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_reportdata_custseting",
                "detail.dimension,detail.dimensionmember",
                new QFilter[]{qModel});
        Set<Long> quotesIds = new HashSet<>(16);
        // With no settings loaded, the check is skipped and the delete may proceed.
        if (schemes.length > 0) {
            for (DynamicObject scheme : schemes) {
                DynamicObjectCollection details = scheme.getDynamicObjectCollection("detail");
                for (DynamicObject detail : details) {
                    DynamicObject dimension = detail.getDynamicObject("dimension");
                    // The memberform comparison ties a detail row to the member form being deleted
                    // from, so ids from other dimensions are ignored even when numerically equal.
                    if (dimension != null && this.ctx.getEntityId().equals(dimension.getString("memberform"))) {
                        Long memberId = detail.getLong("dimensionmember");
                        quotesIds.add(memberId);
                    }
                }
            }
            // The intersection is computed on a new set, so the context's id collection is not
            // modified.
            Set<Long> intersectionSet = new HashSet<>(16);
            intersectionSet.addAll(this.ctx.getAllMemberIds());
            intersectionSet.retainAll(quotesIds);
            if (intersectionSet.size() > 0) {
                return Optional.of(ResManager.loadKDString("成员被报表默认页面维成员设置引用，删除失败。","DimensionDisplayList_174", SYSTEM_TYPE));
            }
        }
        return Optional.empty();
    }
}
