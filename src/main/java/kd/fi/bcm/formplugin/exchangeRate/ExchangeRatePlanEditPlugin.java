/*
 * Edit form for one rate entity member of the current model, either new or existing. On open it
 * fixes the model and its entity dimension. In edit mode it loads the member's number, name,
 * shared-scene flag, permission class and shared scenes, then locks fields according to the
 * readOnly parameter. The shared-scene flag controls whether the scene picker is shown and whether
 * its value is kept. On save, the context parameter goes into the operation, and after a fully
 * successful save the permission class is stored and the form status is returned to the parent.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.exchangeRate.ExchangeRateShareSceneHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ExchangeRatePlanEditPlugin extends AbstractBaseFormPlugin {

    private static final String PERMCLASS = "permclass";
    private static final String SCENE = "mulscene";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(PERMCLASS);
        MulBasedataEdit basedatascene = (MulBasedataEdit) this.getControl(SCENE);
        if (basedataEdit != null) {
            // Limits the permission class picker to the classes available for this model.
            PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl(PERMCLASS), getModelId());
        }
        if (basedatascene != null) {
            basedatascene.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        Object modelId = getModelId();
        // With an invalid model id, no filter is added at all.
        if (!LongUtil.isvalidLong(modelId)) {
            return;
        }
        QFilter fmodel = new QFilter("model", QCP.equals, modelId);
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(SCENE)) {
            // The scene picker offers only leaf members. Other pickers are filtered by model
            // alone.
            fmodel.and("isleaf", QCP.equals, true);
        }
        beforeF7SelectEvent.addCustomQFilter(fmodel);

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if ("issharescene".equals(e.getProperty().getName())) {//是否共享场景变更
            Boolean flag = (Boolean) e.getChangeSet()[0].getNewValue();
            this.getView().setVisible(flag, SCENE); // 是 共享场景显示
            if (!flag) {
                // Unchecking the shared-scene flag hides the scene picker and clears its value, so
                // no stale scenes are saved.
                this.getModel().setValue(SCENE, null);  // 否，共享场景清空
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The model id arrives as a string. The entity dimension is found by the model and by the
        // ENTITY dimension type's number.
        String modelId = (String) getFormCustomParam("KEY_MODEL_ID");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        this.getModel().setValue("model", modelId);
        QFilter filter1 = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
        QFilter filter2 = new QFilter("number", QCP.equals, DimTypesEnum.ENTITY.getNumber());
        Object dimId = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{filter1, filter2}).getString("id");
        this.getModel().setValue("dimension", dimId);

        // The ids parameter must be a Number, the id of the member to edit.
        Long id = ((Number) getFormCustomParam("ids")).longValue();
        String type = (String) getFormCustomParam("type");
        boolean isShowMulScene = false;
        if (status == OperationStatus.EDIT) {
            QFilter filter = new QFilter("id", QCP.equals, id);
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "number,name,issharescene,permclass", new QFilter[]{filter});
            getModel().setValue("number", org.getString("number"));
            // Setting the id on the data entity makes the save update the existing member instead
            // of adding one.
            this.getModel().getDataEntity().set("id", id);
            getModel().setValue(PERMCLASS, getPermclass(id));
            getModel().setValue("name", org.get("name"));
            getModel().setValue("issharescene", org.get("issharescene"));
            if (org.getBoolean("issharescene")) {
                DynamicObjectCollection objs = ExchangeRateShareSceneHelper.getShareScenes(id);
                // The scene picker is shown only when the member shares scenes and at least one
                // scene exists.
                if (objs.size() > 0) {
                    getModel().setValue(SCENE, objs);
                    isShowMulScene = true;
                }
            }
            String readOnly = (String) getFormCustomParam("readOnly");
            if (Objects.equals("1", readOnly)) {// 查询
                // In query mode every editable field and the save button are disabled.
                this.getView().setEnable(false, "number", "name", PERMCLASS, "issharescene", SCENE, "bar_save");
            } else {
                // In normal edit the number is always locked, and the name is locked for the
                // RatePreset member. The shared-scene flag and scenes cannot change once the
                // member exists.
                this.getView().setEnable(false, "number");
                if ("RatePreset".equals(org.getString("number"))) {
                    this.getView().setEnable(false, "name");
                }
                this.getView().setEnable(false, "issharescene", SCENE);
            }
            // The shared-scene flag is visible only when type is "2".
            this.getView().setVisible(Objects.equals("2", type), "issharescene");
        } else if (status == OperationStatus.ADDNEW) {
            // Id 0 marks a new member.
            this.getModel().getDataEntity().set("id", 0);
        }
        this.getView().setVisible(isShowMulScene, SCENE);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        String ctxStr = (String) getFormCustomParam("context");//保存按钮生成日志
        // The context string is handed to the save operation as a variable for its log entry.
        if ("save".equals(key))
            operate.getOption().setVariableValue("context", ctxStr);
    }

    /**
     * Looks up this member's permission class link for the current model from cache. It returns
     * null when no link exists, which leaves the field empty.
     */
    private DynamicObject getPermclass(Long entityId) {
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
        qFilter.and("entityname", QCP.equals, "bcm_entitymembertree");
        qFilter.and("entityid", QCP.equals, entityId);
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache("bcm_permclass_entity", "permclass,permclass.number", qFilter.toArray());
        if (Objects.isNull(dy)) {
            return null;
        }
        return dy.getDynamicObject(PERMCLASS);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if ("save".equals(key)) {
            // Both validation and the operation itself must succeed before the permission class is
            // saved and the status is returned to the parent.
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
            if (issuccess) {
                PermClassEntityHelper.savePermClass(this.getModel(), getModelId(), this.getView().getFormShowParameter().getStatus());
                this.getView().returnDataToParent(this.getView().getFormShowParameter().getStatus());
            }
        }
    }


}
