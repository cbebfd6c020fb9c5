/*
 * Delete operation plugin for models. A validator checks each selected model on its own with the
 * application number passed in the operation's options. Inside the transaction, the data of all
 * models is cleared in a single call, and then each model's cube is dropped by the model number.
 */
package kd.fi.bcm.formplugin.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.ModelDataClearUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.formplugin.util.ModelDeleteUtil;

/**
 * bcm_model 删除操作（modeldel）：存在报表记录或无删除权限的体系不能删除；删除前清除体系的维度、成员、体系级数据和多维库。
 */
public class ModelDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator runs before the transaction, so a model that cannot be deleted gets its
        // own error message before any data is cleared.
        e.addValidator(new ModelDeleteValidator());
    }

    /** The models' data and cubes go before the model rows are deleted. */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] models = e.getDataEntities();
        // The primary keys are collected so that clearModels is called once for the whole batch.
        Object[] ids = new Object[models.length];
        for (int i = 0; i < models.length; i++) {
            ids[i] = models[i].getPkValue();
        }
        ModelDataClearUtils.clearModels(ids);
        for (DynamicObject model : models) {
            String number = model.getString("number");
            // Drops the cube only when one exists under the model number, so a model without a
            // built cube is still deleted.
            if (OlapServiceHelper.isExistCube(number)) {
                OlapServiceHelper.dropCubeSchemes(number);
            }
        }
    }

    /** The application number comes with the operation's option (appnumber), as the model list passes it. */
    private static class ModelDeleteValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = getDataEntities();
            List<DynamicObject> models = new ArrayList<>(dataEntities.length);
            for (ExtendedDataEntity dataEntity : dataEntities) {
                models.add(dataEntity.getDataEntity());
            }
            // Without the option, the application number is "".
            String appNumber = getOption().getVariableValue("appnumber", "");
            for (int i = 0; i < models.size(); i++) {
                // Each model is checked alone, so its message goes to its own row; models and
                // dataEntities share the same index.
                String message = ModelDeleteUtil.validate(new DynamicObject[] {models.get(i)}, appNumber);
                if (StringUtils.isNotEmpty(message)) {
                    addErrorMessage(dataEntities[i], message);
                }
            }
        }
    }
}
