/*
 * Dialog that edits the header of an adjustment template and hands the result back to the caller
 * without saving it. On new data it either fills the fields from a serialized template passed as
 * the "model" parameter, or takes the business type and balance type from parameters. In both
 * cases it sets the current model id. The confirm button checks the number, copies the form values
 * into a new bcm_adjusttemplate object, returns it to the parent and closes. The original number
 * is kept in the page cache so that an unchanged number skips validation.
 */
package kd.fi.bcm.formplugin.adjust.template;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustTemplateModel;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

/**
 * 调整管理-调整模板 调整模板数据界面插件
 *
 */
public class AdjustTemplateEditPlugin extends AbstractBaseBasicPlugIn implements BeforeF7SelectListener {

    @Override
    public void initialize() {
        super.initialize();
        // Registers "ownerorg" as a common single-member F7 before the shared initialisation runs.
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        //设置所属单位F7格式
        asMapF7toType(Lists.newArrayList("ownerorg"), SingleF7TypeEnum.COMMON, map);
        //初始化单成员控件类型
        initSingleMemberF7(map);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // "model" here holds a serialized AdjustTemplateModel, not the model id, which is set
        // separately below.
        String model = (String) getFormCustomParam("model");
        if (StringUtils.isNotEmpty(model)) {
            setOldValue(model);
        } else {
            String bussnesstype = (String) getFormCustomParam("bussnesstype");
            this.getModel().setValue("bussnesstype", bussnesstype);
            // Balance type defaults to "1" when the caller passes none.
            this.getModel().setValue("balancetype", getFormCustomParam("balancetype") == null ? "1" : getFormCustomParam("balancetype"));
        }
        this.getModel().setValue("model", getModelId());

    }

    private void setOldValue(String modelString) {
        AdjustTemplateModel model = ObjectSerialUtil.deSerializedBytes(modelString);
        // Cached so that checkNumber accepts the template's own existing number when editing.
        this.getPageCache().put("oldnumber", model.getNumber());
        this.getModel().setValue("number", model.getNumber());
        this.getModel().setValue("name", model.getName());
        this.getModel().setValue("journaltype", model.getJournaltype());
        this.getModel().setValue("bussnesstype", model.getBussnesstype());
        this.getModel().setValue("description", model.getDescription());
        this.getModel().setValue("balancetype", model.getBalanceType());

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_confirm");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_confirm".equals(key)) {
            // checkNumber returns true on failure, which stops the confirm handling and leaves the
            // dialog open.
            if (checkNumber()) return;
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bcm_adjusttemplate");
            List<String> fileds = Arrays.asList(new String[]{"model", "number", "name", "journaltype", "bussnesstype", "balancetype", "description", "status"});
            for (String filed : fileds) {
                obj.set(filed, this.getModel().getValue(filed));
            }
            getView().returnDataToParent(obj);
            // Marks the data as unchanged so that closing right after returning the object is not
            // treated as leaving unsaved edits.
            this.getModel().setDataChanged(false);
            getView().close();
        }
    }

    /**
     * Returns true when the number is rejected. For a new template oldnumber is null, so the full
     * checks always run.
     */
    private boolean checkNumber() {
        String oldnumber = this.getPageCache().get("oldnumber");
        String number = this.getModel().getValue("number").toString();
        if (number.equals(oldnumber)) return false;
        if (!BCMNumberRule.checkNumber(number)) {
            this.getView().showTipNotification(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "RptAdjustBasicInfoPlugin_10", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        // Uniqueness is only checked within the current model.
        boolean exit = QueryServiceHelper.exists("bcm_adjusttemplate", new QFilter[]{new QFilter("model", "=", getModelId()), new QFilter("number", "=", number)});
        if (exit)
            this.getView().showTipNotification(ResManager.loadKDString("\"编码\"已经存在，请修改后重试。", "AdjustTemplateEditPlugin_47", "fi-bcm-formplugin", new Object[0]));
        return exit;
    }

}
