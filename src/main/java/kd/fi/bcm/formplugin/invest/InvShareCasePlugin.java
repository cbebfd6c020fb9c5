/*
 * Edit form of a share case. The permclass field is shown only while scope equals the PERM_CLASS
 * value, and its choices are limited to the model's permission classes. Permission classes are
 * loaded when the form binds and saved after a successful Save.
 */
package kd.fi.bcm.formplugin.invest;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.model.InvShareCase;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class InvShareCasePlugin  extends AbstractBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");

        //权限分类过滤
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), getModelId());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel dataModel = this.getModel();

        if (this.isAddNewStatus()) {
            // A new case takes its model from the KEY_MODEL_ID parameter of the parent view's show
            // parameter.
            long modelId = (long) this.getView().getParentView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            dataModel.setValue(getModelSign(), ConvertUtil.convertObjToLong(modelId));
        }

        changePermClassStatus();
        // Loading the permission classes changes the model, so the dirty flag is reset afterwards;
        // an untouched form then does not count as modified.
        PermClassEntityHelper.loadPermClass(dataModel, this.getModelId(), false);
        dataModel.setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        if ("scope".equals(name)) {
            changePermClassStatus();
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        Object source = e.getSource();
        if(source instanceof Save && e.getOperationResult() != null && e.getOperationResult().isSuccess()) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // Permission classes are written only after a successful Save, using the model id
            // stored on the saved entity.
            PermClassEntityHelper.savePermClass(dataEntity, dataEntity.getLong("model.id"));
        }
    }

    /**
     * 设置权限分类是否可见
     */
    private void changePermClassStatus() {
        Object scope = this.getModel().getValue("scope");
        // Any other scope value, including null, hides permclass.
        boolean isPermClass = InvShareCase.ScopeEnum.PERM_CLASS.getValue().equals(scope);
        this.getView().setVisible(isPermClass, "permclass");
    }
}
