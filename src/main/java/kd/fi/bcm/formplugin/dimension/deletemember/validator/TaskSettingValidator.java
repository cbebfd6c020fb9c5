/*
 * Stops deletion of Year, Period, Currency or Scenario members that a task parameter record still
 * references, where that record's task catalog is in the same model. Any other dimension passes
 * without a query. A found reference yields a localized message; otherwise the result is empty.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * @description: 任务配置校验
 */

public class TaskSettingValidator extends AbstractDeleteMemberValidator {

    public TaskSettingValidator(DelMembContext ctx) {
        super(ctx);
    }

    @Override
    Optional<String> validate() {
        List<String> dimensions = Arrays.asList("Year", "Period", "Currency", "Scenario");
        if (dimensions.contains(ctx.getDimensionNum())) {
            // 维度为任务配置中的四个维度，查询是否被引用
            QFilter qModel = new QFilter("taskcatalog.model", "=", ctx.getModelId());
            // The task parameter field name is the dimension number in lower case, so "Period"
            // filters on "period". Locale.ENGLISH keeps that mapping the same whatever the server
            // locale is.
            QFilter qDimension = new QFilter(ctx.getDimensionNum().toLowerCase(Locale.ENGLISH), "in", ctx.getAllMemberIds());
            DynamicObject exist = QueryServiceHelper.queryOne("bcm_taskparam", "id", new QFilter[]{qModel, qDimension});
            if (exist != null) {
                return Optional.of(ResManager.loadKDString("成员或者下级成员被任务配置引用，删除失败。", "DimensionDisplayList_63", SYSTEM_TYPE));
            }
        }
        return Optional.empty();
    }
}
