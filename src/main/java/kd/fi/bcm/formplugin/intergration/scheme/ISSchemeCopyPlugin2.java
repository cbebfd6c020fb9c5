/*
 * Dialog plugin that takes a new number and name for a copied integration scheme, validates them,
 * and copies the scheme and its attachments. Clicking the toolbar's OK item runs validate, which
 * checks the number and name fields and rejects a number already used by a scheme in the same
 * model. Only when every check passes does it call IntegrationUtil.copy, then
 * AttachmentHandle.copyFile2New with the new scheme id. The source scheme id and the model id come
 * from the form's custom parameters "scheme" and "modelId".
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.scheme.handle.AttachmentHandle;

/**
 * 功能说明：复制方案编码和名称录入
 */
public class ISSchemeCopyPlugin2 extends AbstractFormPlugin {




    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);
        // Every toolbar item is routed to itemClick, and any item other than btn_ok just closes
        // the dialog.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IFormView view = getView();
        if ("btn_ok".equals(itemKey)) {

            if (validate()) {
                IDataModel model = this.getModel();
                FormShowParameter formShowParameter  = view.getFormShowParameter();
                Long schemeId = (Long)formShowParameter.getCustomParam("scheme");
                try {
                    // The copy runs only after validate succeeds. Any failure from the copy or the
                    // attachment step is rethrown as a KDBizException whose message
                    // ThrowableHelper builds from the cause. Because the throw skips view.close,
                    // the dialog stays open for another try.
                    Long newSchmeId = IntegrationUtil.copy(schemeId,model.getValue("number"),model.getValue("name"));
                    //附件复制
                    AttachmentHandle.copyFile2New(schemeId,newSchmeId,(String)model.getValue("number"));
                    view.returnDataToParent(schemeId);
                }catch (Exception e) {
                    throw new KDBizException(
                            String.format(ResManager.loadKDString("内部错误：%s", "ISSchemeCopyPlugin2_0",
                                    "fi-bcm-formplugin", new Object[0]), ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30)));
                }
                view.close();
            }

        } else {
            view.close();
        }
    }


    private boolean validate() {
        IFormView view = getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String number = dataEntity.getString("number");
        String name = dataEntity.getString("name");
        // The empty check must come before doNumberCheck, which hands the value straight to
        // Pattern.matcher.
        if (StringUtils.isEmpty(number)) {
            view.showTipNotification(ResManager.loadKDString("请输入“编码”。",
                    "ISSchemeCopyPlugin2_5",
                    "fi-bcm-formplugin",
                    new Object[0]));
            return false;
        }
        if (!this.doNumberCheck()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符，请修改后重试。",
                            "ISSchemeCopyPlugin2_4", "fi-bcm-formplugin", new Object[0]),
                    5000);
            return false;
        }

        if (StringUtils.isEmpty(name)) {
            view.showTipNotification(ResManager.loadKDString("请输入“名称”。",
                    "ISSchemeCopyPlugin2_6",
                    "fi-bcm-formplugin",
                    new Object[0]));
            return false;
        }

        //编码重复判断
        Long modelId = (Long) formShowParameter.getCustomParam("modelId");
        // Only schemes of the model passed as modelId are compared, and the match ignores case, so
        // a new number ab01 is rejected when AB01 exists.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme","number", qf.toArray());
        if (schemes.stream().anyMatch((scheme) -> number.equalsIgnoreCase(scheme.getString("number")))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("存在相同编码的方案, 修改编码后重试。", "ISSchemeEditPlugin_1",
                            "fi-bcm-formplugin", new Object[0]),
                    5000);
            return false;
        }

        return true;

    }

    private Boolean doNumberCheck(){
        String newNumber = (String) this.getModel().getValue("number");
        // The whole string must be one or more word characters, which in Java's default mode are
        // ASCII letters, digits and underscore: AB_01 passes, while AB-01 and an empty string
        // fail.
        String regEx="^\\w+$";
        Pattern pattern =Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(newNumber);
        if(!matcher.matches()) {
            return false;
        }
        return true;

    }

}
