/*
 * Lets the user pick an extended data model and hands the choice to the parent form. The F7 list
 * is limited to enabled models of the given model, excluding INTR_CONSOL, and to three group
 * types. For weave templates it also excludes models already referenced. On confirm, the chosen id
 * and area are written into the parent's custom params and each parent plugin implementing
 * ICommunicateBtwForm is notified. The form then closes only if the parent's page cache holds
 * "areasetting" = "true".
 */
package kd.fi.bcm.formplugin.template.extdatamodel;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.util.TemplateExtendModelRefUtil;

import org.apache.commons.collections.CollectionUtils;

public class ExtendDataModelSelectionPlugin extends AbstractTemplateBasePlugin {

    private static final String EXTDATAMODEL = "extdatamodel";

    /**
     * Number of the internal-transaction consolidation model, which is always excluded from the F7
     * list.
     */
    private static final String KEY_INVFA_CONSOL = "INTR_CONSOL";

    /**
     * register listener
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn-confirm");
        BasedataEdit basedataEdit = (BasedataEdit) getControl(EXTDATAMODEL);
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // 查询数据模型里是启用状态的数据模型
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        String number = (String) getFormCustomParam("templatenumber");
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        qFilter.and("enable", QCP.equals, TemplateModel.TplStatus.ENABLE.getStatuValue());

        // 去掉内部交易的 数据模型
        qFilter.and("number", QCP.not_equals, KEY_INVFA_CONSOL);
        // Only models whose extends group type is unknown, common or transaction can be chosen.
        qFilter.and("extendsgroup.grouptype", QCP.in,
                Lists.newArrayList(ExtendDimGroupType.UNKNOWN.getIndex()
                        , ExtendDimGroupType.COMMON.getIndex()
                        , ExtendDimGroupType.TRANSACTION.getIndex()));

        //去掉已经使用的拓展数据模型
        if ((getFormCustomParam("isweavetemplate") == null) ? false : ((Boolean) getFormCustomParam("isweavetemplate")).booleanValue()) {
            Set<Long> usedExtDataModelIdSet = new HashSet<>(16);
            // Combines the internal-transaction references of the model with the references for
            // templatenumber. The set drops ids that appear in both.
            Map<String, Long> allIntr = TemplateExtendModelRefUtil.getIntrExtDataModelRef(modelId);
            usedExtDataModelIdSet.addAll(allIntr.values());
            Map<String, Long> folderMap = TemplateExtendModelRefUtil.getExtModelRef(modelId, number);
            usedExtDataModelIdSet.addAll(folderMap.values());

            // The not_in condition is added only when there are ids to exclude.
            if (CollectionUtils.isNotEmpty(usedExtDataModelIdSet)) {
                qFilter.and("id", QCP.not_in, usedExtDataModelIdSet);
            }
        }
        beforeF7SelectEvent.getCustomQFilters().add(qFilter);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn-confirm".equals(key)) {
            if (getModel().getValue(EXTDATAMODEL) != null) {
                sendMsg2Parent();
                // Runs after sendMsg2Parent has called communicateMsg on the parent plugins.
                // Unless the parent cache then says "true" for areasetting, this form stays open.
                IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
                String success = pageCache.get("areasetting");
                if (success != null && "true".equals(success)) {
                    this.getView().close();
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择“拓展数据模型”。", "ExtendDataModelSelectionPlugin_0", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Preselects the model the opener passed in, if any.
        if (getFormCustomParam(EXTDATAMODEL) != null) {
            getModel().setValue(EXTDATAMODEL, getFormCustomParam(EXTDATAMODEL));
        }
    }

    private void sendMsg2Parent() {
        IFormView pv = getView().getParentView();
        if (getModel().getValue(EXTDATAMODEL) != null) {
            DynamicObject dyo = (DynamicObject) getModel().getValue(EXTDATAMODEL);
            // The params are set before the plugins are notified, so communicateMsg can read the
            // new id and area.
            pv.getFormShowParameter().setCustomParam("extenddatamodel", dyo.getLong("id"));
            pv.getFormShowParameter().setCustomParam("area", getFormCustomParam("area"));
            // communicate with parent form
            FormViewPluginProxy proxy = pv.getService(FormViewPluginProxy.class);
            proxy.getPlugIns().forEach(e -> {
                // Only plugins implementing ICommunicateBtwForm are notified; the others are
                // skipped.
                if (ICommunicateBtwForm.class.isAssignableFrom(e.getClass())) {
                    ICommunicateBtwForm.class.cast(e).communicateMsg();
                }
            });
            // Sends the parent view's updates made above to the client along with this form's
            // action.
            getView().sendFormAction(pv);
        }
    }

}
