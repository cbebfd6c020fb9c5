/*
 * Fills a read-only errorinfo field when the form opens by loading the bcm_brexecuteinfoentity
 * record whose id is passed as a form parameter and copying the property named by the field
 * parameter.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 业务规则错误信息呈现插件
 *
 */
public class BizRuleErrorInfoPlugin extends AbstractBaseFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setErrorInfo();
    }

    private void setErrorInfo() {
        Object id = getFormCustomParam("id");
        String field = (String) getFormCustomParam("field");
        DynamicObject dot = BusinessDataServiceHelper.loadSingle(id, "bcm_brexecuteinfoentity");
        this.getModel().setValue("errorinfo", dot.getString(field));
        this.getView().setEnable(Boolean.FALSE, "errorinfo");

    }
}
