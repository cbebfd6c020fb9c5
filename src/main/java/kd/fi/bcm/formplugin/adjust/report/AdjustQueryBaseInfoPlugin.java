/*
 * Dialog for entering a query plan's number, name, scope and description. On creation it fills the
 * fields from the opener's custom params and keeps the plan id and model id in the page cache. On
 * btn_ok, validate checks the required fields, the number format and uniqueness within the model
 * in bcm_rptadjustqueryplan. Only when validation passes are the four fields returned to the
 * parent and the dialog closed. Any other toolbar item closes the dialog without returning data.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * @Description 新增/编辑查询方案基本信息界面
 */
public class AdjustQueryBaseInfoPlugin extends AbstractAdjustBasePlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }



    /**
     * Left empty without calling super, so the parent's after-bind logic does not run on this
     * form.
     */
    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        IDataModel model = getModel();
        // A passed number means an existing plan is shown, so its texts are prefilled; applyscope
        // is copied in every case.
        if (customParams.get("number") != null) {
            model.setValue("number", customParams.get("number"));
            model.setValue("name", customParams.get("name"));
            model.setValue("description", customParams.get("description"));
        }
        model.setValue("applyscope", customParams.get("applyscope"));
        // A passed id marks edit mode: the cached pkId switches validate to the edit-time
        // duplicate check, and the number field is locked.
        if (customParams.get("id") != null) {
            getPageCache().put("pkId",String.valueOf(customParams.get("id")));
            this.getView().setEnable(Boolean.FALSE, "number");
        }
        // The model id is kept as text and parsed back to a Long in validate, so the opener must
        // supply it.
        this.getPageCache().put("model", String.valueOf(customParams.get("model")));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        IFormView view = this.getView();
        if ("btn_ok".equals(evt.getItemKey())) {
            // validate returns true on failure, so data is returned only when it reports no
            // problems.
            if (!validate()) {
                Map<String, Object> returnData = new HashMap<>(16);
                IDataModel model = getModel();
                returnData.put("number", model.getValue("number"));
                returnData.put("name", model.getValue("name"));
                returnData.put("applyscope", model.getValue("applyscope"));
                returnData.put("description", model.getValue("description"));
                view.returnDataToParent(returnData);
                view.close();
            }
        } else {
            view.close();
        }
    }

    /**
     * 基础信息校验
     * @return true 校验失败
     */
    private boolean validate() {
        // Messages are accumulated so that every missing field is reported in one tip. The
        // database checks run only after all field checks pass.
        String cachePkId = this.getPageCache().get("pkId");
        DynamicObject dyObj = getModel().getDataEntity();
        String number = dyObj.getString("number");
        String name = dyObj.getString("name");
        String applyscope = dyObj.getString("applyscope");
        StringBuilder msg = new StringBuilder();
        // Null, empty and whitespace-only values all count as missing.
        if (StringUtils.isEmpty(number)||StringUtils.isEmpty(number.trim())) {
            msg.append(ResManager.loadKDString("请填写“编码”。", "AdjustQueryBaseInfoPlugin_0", "fi-bcm-formplugin", new Object[0]));
        } else {
            if (!BCMNumberRule.checkNumber(number)) {
                msg.append(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，" +
                        "不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "AdjustQueryBaseInfoPlugin_5", "fi-bcm-formplugin", new Object[0]));
            }
        }
        if (StringUtils.isEmpty(name)||StringUtils.isEmpty(name.trim())) {
            msg.append(ResManager.loadKDString("请填写“名称”。", "AdjustQueryBaseInfoPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        if (StringUtils.isEmpty(applyscope)||StringUtils.isEmpty(applyscope.trim())) {
            msg.append(ResManager.loadKDString("请填写“适应范围”。", "AdjustQueryBaseInfoPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
        if (msg.length() > 0) {
            this.getView().showTipNotification(msg.toString());
            return true;
        }
        // The number is trimmed before the lookup, while the name is compared exactly as entered.
        QFilter filter1 = new QFilter("number", "=", number.trim());
        QFilter filter2 = new QFilter("name", "=", name);
        QFilter filter3 = new QFilter("model", "=", Long.valueOf(this.getPageCache().get("model")));
        // A missing pkId becomes 0, which means a new plan.
        long id = StringUtils.isEmpty(cachePkId) ? 0L : Long.parseLong(cachePkId);
        boolean isEdit = id != 0L;
        // When editing, only the name is checked, and the plan's own record is excluded. The
        // number field is disabled in edit mode, so its uniqueness is not checked again.
        if (isEdit) {
            QFilter filter4 = new QFilter("id", "!=", id);
            if (QueryServiceHelper.exists("bcm_rptadjustqueryplan", new QFilter[]{filter2, filter3, filter4})) {
                msg.append(ResManager.loadKDString("“名称”重复。", "AdjustQueryBaseInfoPlugin_3", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            // A new plan must have both a number and a name that are unused within the same model.
            if (QueryServiceHelper.exists("bcm_rptadjustqueryplan", new QFilter[]{filter1, filter3})) {
                msg.append(ResManager.loadKDString("“编码”重复。", "AdjustQueryBaseInfoPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
            if (QueryServiceHelper.exists("bcm_rptadjustqueryplan", new QFilter[]{filter2, filter3})) {
                msg.append(ResManager.loadKDString("“名称”重复。", "AdjustQueryBaseInfoPlugin_3", "fi-bcm-formplugin", new Object[0]));
            }
        }
        if (msg.length() > 0) {
            this.getView().showTipNotification(msg.toString());
            return true;
        }
        return false;
    }
}
