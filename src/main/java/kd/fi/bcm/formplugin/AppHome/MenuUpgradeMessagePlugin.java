/*
 * Fills the upgrade message form. The description shows the textField parameter, and the apptype
 * parameter hides the other app's link: the bcm link for cm, or the cm link for bcm. Any other
 * apptype keeps both links.
 */
package kd.fi.bcm.formplugin.AppHome;

import java.util.EventObject;

import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Description 菜单升级信息插件
 */
public class MenuUpgradeMessagePlugin extends AbstractBaseFormPlugin{

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String text = (String) this.getView().getFormShowParameter().getCustomParam("textField");
        String apptype = (String) this.getView().getFormShowParameter().getCustomParam("apptype");
        if ("cm".equals(apptype)){
            this.getView().setVisible(false,"hyperlinkforbcm");
        }else if ("bcm".equals(apptype)){
            this.getView().setVisible(false,"hyperlinkforcm");
        }
        this.getModel().setValue("description", text);
    }

}
