/*
 * Edits a business rule of the clear kind, reusing the base logic-config plugin's form handling
 * and save flow. When the user answers the close-before-save prompt with Yes, the rule number is
 * validated and the form is saved only if checkNull passes; any other answer closes without
 * saving. During save, once the base save action succeeds, a clear function is built from the
 * rule's log, name, number, condition and scope components, and its script is stored in logic_js.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.business.bizrule.logicconfig.component.BizRuleComponent;
import kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionClear;

public class BizRuleLogicConfigClearPlugin extends BizRuleLogicConfigBasePlugin {

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only the close-before-save prompt is handled here; other callback ids are left to the
        // base class.
        switch (callBackId) {
            case "closeBeforeSave":
                if (MessageBoxResult.Yes.equals(evt.getResult())) {
                    // A non-empty message means the rule number is invalid; the form stays open so
                    // the user can correct it.
                    String msg = BizRuleUtil.validBizRuleNumber(this.getModel().getValue("logic_number").toString());
                    if (!StringUtils.isEmpty(msg)) {
                        this.getView().showTipNotification(msg);
                        return;
                    }
                    if (checkNull()) {
                        btnSave();
                    }
                } else {
                    this.getView().close();
                }

                break;
        }
    }

    @Override
    protected boolean customSaveAction(DynamicObject entity, BizRuleComponent bizRuleFunctionIfCondition, BizRuleComponent bizRuleFunctionScope) {
        boolean success = super.customSaveAction(entity, bizRuleFunctionIfCondition, bizRuleFunctionScope);
        // If the base save action fails, logic_js is not regenerated and the failure is passed on.
        if(!success){
            return false;
        }
        BizRuleComponent bizRuleFunctionClear = new BizRuleFunctionClear(
                entity.getString("logic_log"),
                entity.getString("logic_name"),
                entity.getString("logic_number"),
                bizRuleFunctionIfCondition,
                bizRuleFunctionScope);
        // The generated script replaces whatever logic_js held before.
        entity.set("logic_js", bizRuleFunctionClear.generateJsScript());
        return true;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
    }
}
