/*
 * Batch picker dialog driven by the modelId custom parameter. It loads that model's bcm_hwparam
 * record and offers the distinct batch names from its batchentryentity rows as combo items.
 * preOpenForm stops the form from opening, by throwing a localized business exception, when there
 * is no record or no batch rows. On confirm, the chosen batch name is returned to the parent view
 * and the dialog closes. With nothing chosen, a tip is shown and the dialog stays open.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BatchConfirmPlugin extends AbstractFormPlugin {


    /**
     * Entry rows for the model of this form instance only.
     */
    private DynamicObjectCollection collection;

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        Object modelId = showParameter.getCustomParam("modelId");
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_hwparam", "id,batchentryentity.batchname", new QFilter[]{qFilter});
        if (dynamicObject == null) {
            throw new KDBizException(ResManager.loadKDString("获取“体系类型”参数失败，请在“参数管理-示例客户参数设置”中配置相关参数信息后重试。", "BatchConfirmPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        // Read here for the empty check below; afterCreateNewData loads the rows again from this
        // form's own modelId to build the combo.
        collection = dynamicObject.getDynamicObjectCollection("batchentryentity");
        if (collection == null || collection.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("当前体系没有配置示例客户专用参数的批次信息，请在“参数管理-示例客户参数设置”中配置相关参数信息后重试。", "BatchConfirmPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never called for the confirm button.
        this.addClickListeners("confirm");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A set, so a batch name that repeats across rows yields one combo item. HashSet iteration
        // order leaves the order of the items unspecified.
        Set<String> batchs = new HashSet<>();
        QFilter qFilter = new QFilter("model", "=", this.getView().getFormShowParameter().getCustomParam("modelId"));
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_hwparam", "id,batchentryentity.batchname", new QFilter[]{qFilter});
        // Not null-checked here, because preOpenForm has already aborted opening when the same
        // query found no record.
        collection = dynamicObject.getDynamicObjectCollection("batchentryentity");
        for (DynamicObject dy : collection) {
            batchs.add(dy.getString("batchname"));
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl("batchname");
        List<ComboItem> items = new ArrayList<>();
        // Each name serves as both caption and value, so the model value read on confirm is the
        // batch name itself.
        batchs.forEach(n -> items.add(new ComboItem(new LocaleString(n), n)));
        comboEdit.setComboItems(items);
    }


    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final String key = ((Control) evt.getSource()).getKey();
        if ("confirm".equals(key)) {
            // Guards the empty selection before the cast below, so the parent never receives null.
            if (this.getModel().getValue("batchname") == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择批次信息", "BatchConfirmPlugin_2", "fi-bcm-formplugin"));
                return;
            }
            String batchname = (String) this.getModel().getValue("batchname");
            this.getView().returnDataToParent(batchname);
            this.getView().close();
        }
    }
}
