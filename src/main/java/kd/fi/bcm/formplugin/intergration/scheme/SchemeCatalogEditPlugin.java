/*
 * Edits a scheme catalog record in a form. A new record takes its model, parent and type from the
 * custom parameters the caller passed, and an opened record has its number locked. After a save
 * passes validation, the ids of the saved rows go back to the parent view, the form closes, and an
 * operation log entry is written through the IOperationLog hooks. The log entry takes its model id
 * from the record's model field and its entity name from getBizEntityNumber.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * @Description 方案分类维护表单插件
 *
 */
@Deprecated
public class SchemeCatalogEditPlugin extends AbstractBasePlugIn implements IOperationLog {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // Only a new record is seeded, and it uses the keys "model", "parent" and "type" from the
        // caller's custom parameters.
        if (OperationStatus.ADDNEW.equals(status)) {
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            this.getModel().setValue("model", map.get("model"));
            this.getModel().setValue("parent", map.get("parent"));
            this.getModel().setValue("type", map.get("type"));
        } else if (OperationStatus.EDIT.equals(status)) {
        }
        // Marks the seeded values as unchanged, so they are not taken as unsaved user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        // Both conditions must hold: the operation is a Save and its validation passed. The list
        // of successfully saved primary keys is what the parent receives.
        if (e.getSource() instanceof Save && isSuccess) {
            this.getView().returnDataToParent(ids);
            this.getView().close();
            // The log description puts the record's number into the localized save-success
            // template.
            this.writeLog(
                    ResManager.loadKDString("保存", "AdjustParamSettingPlugin_9", "fi-bcm-formplugin", new Object[0]),
                    String.format(
                            ResManager.loadKDString("%s保存成功", "SchemeCatalogEditPlugin_0", "fi-bcm-formplugin",
                                    new Object[0]), getModel().getValue("number")));
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            this.getView().setEnable(false, new String[]{"number"});
        }
    }

    @Override
    public String getBizEntityNumber() {
        // The entity name of the form's data model is used as the business entity in every log
        // entry.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The model field must hold a DynamicObject, because its id becomes the log's model id and
        // a null value would fail here.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, Long.valueOf(((DynamicObject)this.getModel().getValue("model")).getLong("id")), this.getBizEntityNumber());
        logService.addLog(logInfo);
    }
}
