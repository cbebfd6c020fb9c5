/*
 * Blocks deletion for any dimension when an organisation-change data processing template entry
 * (bcm_invchangecaseentry) in the model maps one of the members or their descendants, returning a
 * localized message.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

public class InvChangeDataCaseSettingValidator extends AbstractDeleteMemberValidator {

    public InvChangeDataCaseSettingValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        Long modelId = ctx.getModelId();
        Long dimensionId = ctx.getDimensionId();
        List<Long> memberIds = ctx.getAllMemberIds();
        // A match needs the entry's dimid to equal the current dimension id and its membid to be
        // one of the member ids, so an equal id from another dimension is not enough.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId)
                .and("issinglemapentry.dimid", "=", dimensionId)
                .and("issinglemapentry.membid", "in", memberIds);
        boolean flag = QueryServiceHelper.exists("bcm_invchangecaseentry", qfBuilder.toArray());
        if (flag) {
            return Optional.of(ResManager.loadKDString("成员或者下级成员被组织变动数据处理模板引用，删除失败。",
                    "InvChangeDataCaseSettingValidator_1", "fi-bcm-formplugin", new Object[0]));
        } else {
            return Optional.empty();
        }
    }
}
