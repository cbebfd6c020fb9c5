/*
 * Fails an adjustment bill when the permission service of its model reports no write permission on
 * the bill's entity. The model and entity ids are read from the bill, whether it holds loaded
 * references or plain ids. The model's dimension numbered "Entity" is looked up, and its id and
 * the entity id go to hasWritePerm.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The user must be allowed to write the entity (merge node) of the adjustment.
 */
public class AdjustCheckPermValidator extends AbstractValidator {

    public AdjustCheckPermValidator() {
    }

    @Override
    protected String getValidatorKey() {
        return "AdjustCheckPermValidator";
    }

    @Override
    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
        // The model field may hold a loaded reference or only the id; either way modelId ends up
        // as the model's id.
        long modelId = adjust.getDynamicObject("model") == null ? adjust.getLong("model") : adjust.getDynamicObject("model").getLong("id");
        Object entity = adjust.get("entity");
        long entityId = entity instanceof DynamicObject ? ((DynamicObject) entity).getLong("id") : adjust.getLong("entity");
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", "Entity")});
        // A model without an Entity dimension lets the bill pass with no permission check.
        if (dim == null) {
            return;
        }
        PermissionService service = PermissionServiceImpl.getInstance(modelId);
        if (!service.hasWritePerm(dim.getLong("id"), entityId)) {
            addErrorMessage(adjust, ResManager.loadKDString("没有该组织的写权限。", "AdjustCheckPermValidator_0", "fi-bcm-business"));
        }
    }
}
