/*
 * Edits an integration scheme record. A new record takes its model from the custom parameter
 * "KEY_MODEL_ID" and its template catalog from the id inside the JSON "catalog" parameter. Its
 * name is set to the source and target system names joined by a hyphen, and a schemetype of 2
 * swaps in a fixed localized name and hides both system fields. An opened record locks the number,
 * the systems and the adapter. Changing either system rebuilds the name. After a save, success
 * returns "save_success" to a list parent and closes the form, while failure shows each message on
 * the parent view.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.list.ListView;

/**
 * @Description 方案维护表单插件
 *
 */
@Deprecated
public class SchemeEditPlugin extends AbstractBasePlugIn {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers item-click handling for the "toolbarap" toolbar.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (OperationStatus.ADDNEW.equals(status)) {
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            // Without a "catalog" parameter nothing is seeded, and this early return also skips
            // the setDataChanged(false) call at the end.
            if (map == null || !map.containsKey("catalog")) {
                return;
            }
            this.getModel().setValue("model", map.get("KEY_MODEL_ID"));
            // The catalog parameter's string form must be a JSON object. For example {"id":"123"}
            // sets templatecatalog to "123".
            JSONObject obj = JSONObject.parseObject((map.get("catalog").toString()));
            String catalogId = obj.getString("id");
            this.getModel().setValue("templatecatalog", catalogId);
            // The name is only derived when a source system is already filled in, and the target
            // system is read as well, so both must be set.
            if (this.getModel().getValue("sourcedatasys") != null) {
                this.getModel().setValue("name",
                        ((DynamicObject)this.getModel().getValue("sourcedatasys")).getString("name") + "-" + ((DynamicObject)this.getModel().getValue("targetdatasys")).getString("name"));
                // In this branch schemetype must be present as an Integer. A value of 2 replaces
                // the derived name.
                if ((int)map.get("schemetype") == 2) {
                    this.getModel().setValue("name",ResManager.loadKDString("苍穹总账-苍穹合并","SchemeEditPlugin_0","fi-bcm-formplugin",new Object[0]));
                    this.getView().setVisible(false,new String[] {"sourcedatasys"});
                    this.getView().setVisible(false,new String[] {"targetdatasys"});
                }
            }
        } else if (OperationStatus.EDIT.equals(status)) {
        }
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            // An opened scheme may not change its number, its systems or its adapter.
            this.getView().setEnable(false, new String[]{"number","targetdatasys","sourcedatasys","adapter"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "sourcedatasys":
            case "targetdatasys":
                // 名称取来源系统与目标系统名称的组合
                if (this.getModel().getValue("sourcedatasys") == null || this.getModel().getValue("targetdatasys") == null) {
                    break;
                }
                // For example, source "A" and target "B" give the name "A-B". The name is only set
                // when both systems are filled in.
                this.getModel().setValue("name",
                        ((DynamicObject)this.getModel().getValue("sourcedatasys")).getString("name") + "-" + ((DynamicObject)this.getModel().getValue("targetdatasys")).getString("name"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        switch (e.getOperateKey()) {
            case "save":
                // The save counts as successful only when both validation and the operation itself
                // succeeded.
                boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess()
                        && e.getOperationResult().isSuccess();
                IFormView parentView = this.getView().getParentView();
                if (isSuccess) {
                    // Only a list parent gets the result and closes this form. With any other
                    // parent the form stays open.
                    if (parentView instanceof ListView) {
                        this.getView().returnDataToParent("save_success");
                        this.getView().close();
                    }
                } else {
                    // Each error or validation message is shown as a notification on the parent
                    // view, not on this form.
                    List<IOperateInfo> error = e.getOperationResult().getAllErrorOrValidateInfo();
                    for (IOperateInfo iOperateInfo : error) {
                        parentView.showErrorNotification(iOperateInfo.getMessage());
                    }
                }
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

}
