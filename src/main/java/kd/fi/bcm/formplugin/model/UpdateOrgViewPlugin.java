/*
 * Dialog shown when the organization tree has more than one root. On open it fills two labels and
 * two illustration images. On confirm it reads the chosen upgrade mode from the radio group and
 * passes it, together with the caller's model id, to the scheme upgrade service. The success text
 * is returned to the parent view, and the dialog closes whether or not an id was supplied.
 */
package kd.fi.bcm.formplugin.model;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.fi.bcm.business.serviceHelper.UpgradeServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;

/**
 * 如果有多个组织树根节点需要进行升级方式选择
 */
public class UpdateOrgViewPlugin extends AbstractBaseListPlugin implements DynamicPage {
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Labels get localized text through ResManager under keys UpdateOrgViewPlugin_0 and _1 in
        // the fi-bcm-formplugin project, with the Chinese text as the default.
        Label label = getView().getControl("lb_what");
        label.setText(ResManager.loadKDString("什么是组织视图？组织视图是法定合并应用下用于区分不同合并架构的视角，一个组织视图就是一个合并架构。", "UpdateOrgViewPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]));
        Label label2 = getView().getControl("lb_select");
        label2.setText(ResManager.loadKDString("当前体系的组织树存在多个根组织，请选择升级方式：", "UpdateOrgViewPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));

        Image image1 = getView().getControl("imageap1");
        image1.setUrl("/private/fi/bcm/orgscheme1.png");

        Image image2 = getView().getControl("imageap2");
        image2.setUrl("/private/fi/bcm/orgscheme2.png");

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_ok gets a click listener here, so click handles that one key and lets every
        // other key fall through to the empty default branch.
        addClickListeners("btn_ok");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    /**
     * btn_ok 表示确定
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_ok":
                // The radio group's value string is handed to the upgrade service unchanged and
                // selects the upgrade mode.
                String selectInfo = (String) this.getModel().getValue("radiogroupfield");
                //根据modelId执行组织体系升级
                if (getView().getFormShowParameter().getCustomParam("modelId") != null) {
                    // The parameter is cast to Long and unboxed, so the caller must pass it as a
                    // Long.
                    long mid = (Long) getView().getFormShowParameter().getCustomParam("modelId");
                    UpgradeServiceHelper.upgradeCslScheme(mid, selectInfo);
                    getView().returnDataToParent(ResManager.loadKDString("升级成功", "UpdateOrgViewPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
                }
                getView().close();
                break;
            default:
                break;
        }
    }
}
