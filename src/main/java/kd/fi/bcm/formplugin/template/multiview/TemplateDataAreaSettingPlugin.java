/*
 * Dialog that edits a data-area reference for its parent template form. It prefills the area field
 * from the form parameter. On confirm it passes the area to
 * TemplateFloatUtil.setDataAreaBeforeCheck with the spread model's current position set. It then
 * writes the area into the parent's custom parameters and calls communicateMsg on each parent
 * plugin implementing ICommunicateBtwForm. Finally it routes the form action to the parent, and
 * closes only if the parent's page cache holds areasetting "true".
 */
package kd.fi.bcm.formplugin.template.multiview;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;

/**
 * 区域引用设置
 */
public class TemplateDataAreaSettingPlugin extends AbstractTemplateBasePlugin {
    private final static String PAGESIGN_AREA = "area";

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration, toolbar clicks never reach itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String area = (String) this.getFormCustomParam(PAGESIGN_AREA);
        // An empty or missing parameter leaves the field at its default.
        if (StringUtils.isNotEmpty(area)) {
            this.getModel().setValue("area", area);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_confirm":
                String area = (String) this.getModel().getValue("area");
                // The area check runs before any message is sent to the parent.
                TemplateFloatUtil.setDataAreaBeforeCheck(area, this.getSpreadModel().getAreaManager().getPostionInfoSet());
                doHandleAreaSetting();
            default:
                break;
        }
    }

    private void doHandleAreaSetting() {
        sendMsg2Parent();
        IPageCache pageCache = getView().getParentView().getService(IPageCache.class);
        // Only the exact string "true" closes the dialog; any other value, or none at all, keeps
        // it open.
        String success = pageCache.get("areasetting");
        if(success!=null && "true".equals(success))
            getView().close();
    }

    private void sendMsg2Parent() {
        IFormView pv = this.getView().getParentView();
        String area = (String) this.getModel().getValue("area");
        // Parent plugins read the chosen area from this custom parameter during communicateMsg, so
        // it is set before they are called.
        pv.getFormShowParameter().setCustomParam("area",area);
        FormViewPluginProxy proxy  = pv.getService(FormViewPluginProxy.class);
        proxy.getPlugIns().forEach(e->{
            if (ICommunicateBtwForm.class.isAssignableFrom(e.getClass())){
                ICommunicateBtwForm.class.cast(e).communicateMsg();
            }
        });
        //进行路由
        this.getView().sendFormAction(pv);
    }


}
