/*
 * Refuses deletion when a dimension in the same model names one of the members as its hidden
 * default, that dimension uses the user-defined member tree, and it is hidden. Only the single
 * dimension row returned by queryOne is examined.
 */
package kd.fi.bcm.formplugin.dimension.deletemember.validator;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.deletemember.DelMembContext;

/**
 * @description 用户自定义维度添加隐藏维度默认值失败不能删除
 */
public class UserDefinedValidator extends AbstractDeleteMemberValidator {


    public UserDefinedValidator(DelMembContext ctx) {
        super(ctx);
    }


    @Override
    Optional<String> validate() {
        String selectFields = "id,number,membermodel,ishide,hidedefaults";
        QFilter qHideDefaults = new QFilter("hidedefaults", "in", ctx.getAllMemberIds());
        QFilter qModel = new QFilter("model", "=", ctx.getModelId());
        QFilter[] qFilters = {qModel, qHideDefaults};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_dimension", selectFields, qFilters);
        if (dynamicObject != null && "bcm_userdefinedmembertree".equals(dynamicObject.getString("membermodel"))) {
            // The cast unboxes ishide, so a null value there throws instead of counting as not
            // hidden.
            boolean isHide = (Boolean) dynamicObject.get("ishide");
            Object hideDefaults = dynamicObject.get("hidedefaults");
            if (isHide && hideDefaults != "0") {
                return Optional.of(ResManager.loadKDString("该成员已被设置为隐藏维度的默认值，不可删除。", "DimensionDisplayList_173", SYSTEM_TYPE));
            }
        }
        return Optional.empty();
    }
}
