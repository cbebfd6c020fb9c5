/*
 * Drives the upgrade management page: it limits the model picker to models the user may use, shows
 * the newest upgrade note with a numbered history, and opens the upgrade log dialog for the chosen
 * model. afterCreateNewData stores the newest note's id in the page cache, and itemClick later
 * reads it to pass to the dialog, so the page data must be created before the toolbar button is
 * used. A dialog closing with action id upgradecontent replaces the current note text.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

public class UpgradeManagerPlugin extends AbstractBaseListPlugin {
    private static final String UPGRADECONTENT ="upgradecontent";
    /**
     * Page cache key written by afterCreateNewData with the newest note id and read by itemClick.
     */
    private static final String UPGRADEID ="upgradeId";
    /**
     * Custom parameter telling the model list whether the user is a manager for the application.
     */
    private static final String ISMANAGER= "ISMANAGER";
    /**
     * Custom parameter that may carry the id of the form that opened this page, which scopes the
     * models offered.
     */
    private static final String PARENTFORMID = "parentFormId";

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // Registers this plugin so beforeF7Select runs before the model picker opens.
        BasedataEdit edit =(BasedataEdit) this.getControl("model");
        edit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        // Starts from the filters already set on the model field, or an empty list when there are
        // none, and appends the id restriction to it.
        List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
        if (qFilterList == null) {
            qFilterList = new ArrayList<>(10);
        }

        // Stays empty unless the page was opened with a parentFormId parameter.
        String billFormId = "";
        if(null != this.getView() && this.getView().getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)){
            billFormId = (String) this.getView().getFormShowParameter().getCustomParam("parentFormId");
        }

        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        showParameter.setCustomParam(ISMANAGER,MemberPermHelper.isManager(application, billFormId));

        // The allowed model ids depend on both the opening form and the application.
        Set<Long> ids = MemberPermHelper.getLimitedModelListByUser(billFormId, application);

        qFilterList.add(new QFilter("id", "in", ids));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList,null));

    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The filter "1" = 1 matches every row, so the ten newest notes by delevertime are loaded.
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_upgradecontent", "content",
                new QFilter[]{new QFilter("1", "=", 1)}, "delevertime desc", 10);
        // Four localized HTML paragraphs are the default text, used only when no note rows exist.
        String notice1=ResManager.loadKDString("<p>1、支持动态计算，升级后原Agg聚合业务规则，不需编写。 "
                + " 详见帮助：<a href=\"https://docs.example/knowledge/specialDetail/71172888908610304\" target=\"_webview\">https://docs.example/knowledge/specialDetail/71172888908610304</a>&nbsp;"+ "</p>","UpgradeManagerPlugin_1","fi-bcm-formplugin",new Object[]{});
        String notice2=ResManager.loadKDString("<p>2、维度结构优化，升级后数据查询分析更便捷。 "
                + " 详见帮助：<a href=\"https://docs.example/knowledge/specialDetail/71172888908610304\" target=\"_webview\">https://docs.example/knowledge/specialDetail/71172888908610304</a>&nbsp;"+ "</p>","UpgradeManagerPlugin_2","fi-bcm-formplugin",new Object[]{});
        String notice3=ResManager.loadKDString("<p>3、更多的业务规则，支持复杂数据计算逻辑。 "
                + " 详见帮助：<a href=\"https://docs.example/knowledge/specialDetail/71172888908610304\" target=\"_webview\">https://docs.example/knowledge/specialDetail/71172888908610304</a>&nbsp;"+ "</p>","UpgradeManagerPlugin_3","fi-bcm-formplugin",new Object[]{});
        String notice4=ResManager.loadKDString("<p>4、新增分阶段提交、权益抵销场景更丰富、等其他优化 "
                + " 详见帮助：<a href=\"https://docs.example/knowledge/specialDetail/71172888908610304\" target=\"_webview\">https://docs.example/knowledge/specialDetail/71172888908610304</a>&nbsp;&nbsp;<br></p>","UpgradeManagerPlugin_4","fi-bcm-formplugin",new Object[]{});
        String lastContent =notice1 + notice2 + notice3 + notice4;
        // With rows present, the newest note replaces the defaults and its id is cached for the
        // upgrade dialog.
        if (dys != null && dys.length > 0) {
            lastContent =dys[0].getString("content");
            this.getPageCache().put(UPGRADEID, dys[0].getString("id"));
        }
        StringBuilder content=new StringBuilder();

        int i=1;
        if (dys!=null)
        {

            for (DynamicObject dy : dys)
            {
                // Numbering follows the descending order, so Version 1 is the newest note and,
                // with three rows, the oldest is Version 3.
                content.append("Version ").append(i++).append(".").append("\n").append(dy.getString("content")).append("\n");
            }
        }
        RichTextEditor edit =(RichTextEditor)this.getView().getControl("currentcontent2");
        edit.setText(lastContent);
        RichTextEditor hedit =(RichTextEditor)this.getView().getControl("historycontent2");
        hedit.setText(content.toString());
        // With no model id the model field stays blank; otherwise the model's id, number and name
        // are loaded and set.
        if(getModelId()==0){
            return;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(getModelId(), "bcm_model", "id,number,name");
        this.getModel().setValue("model", model);
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String key =evt.getItemKey();
        String pkId = this.getPageCache().get(UPGRADEID);
        // The upgrade dialog needs a model, so a zero model id stops with a localized business
        // exception.
        if(("bar_upgrade").equals(key)){
            if(getModelId()==0){
                throw new KDBizException(ResManager.loadKDString("请选择体系。","UpgradeManagerPlugin_0","fi-bcm-formplugin",new Object[0]));
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_upgradelog");
            // The note id goes to the dialog only when one was cached and is not "0", converted
            // from the cached string to a long.
            if(!StringUtils.isEmpty(pkId) && !("0".equals(pkId))){
                parameter.setCustomParam("upgradeid", ConvertUtil.convertStrToLong(pkId));
            }
            parameter.setCustomParam("KEY_MODEL_ID", getModelId());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // Closing the modal dialog reaches closedCallBack with action id bcm_upgradelog.
            parameter.setCloseCallBack(new CloseCallBack(this, "bcm_upgradelog"));
            this.getView().showForm(parameter);
        }else if(("bar_content").equals(key)){
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key =event.getActionId();
        // Only this action id is handled; the returned data's string form becomes the current note
        // text.
        if(("upgradecontent").equals(key)){
            Object data = event.getReturnData();
            RichTextEditor edit =(RichTextEditor)this.getView().getControl("currentcontent2");
            edit.setText(data.toString());
        }
    }
}
