/*
 * Plugin of the guide child tab opened by AbstractPageManager.openTab. On new data it copies
 * model, scenario, period, scheme, year and currency from the serialized common info into its
 * fields. It then rebuilds the menu node and filter map from their serialized params and lets the
 * manager from PageManagerFactory open the menu's page. When the tab is reused, openTab calls
 * openPage here directly with the node and map.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * @Description：新增子页面打开操作
 */
public class GuideMenuChildPagePlugin extends AbstractFormPlugin implements OpenPage {



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String commonInfo = (String) formShowParameter.getCustomParam("common_guide_page");
        // Entity is carried in the common info but is not copied here.
        if(StringUtils.isNotEmpty(commonInfo)){
            IDataModel model = getModel();
            Map<String,Object> comInfoMap = (Map<String,Object>) ObjectSerialUtil.deSerializedBytes(commonInfo);
            model.setValue("model", comInfoMap.get("model"));
            model.setValue("scenario", comInfoMap.get("scenario"));
            model.setValue("period", comInfoMap.get("period"));
            model.setValue("cslscheme", comInfoMap.get("cslscheme"));
            model.setValue("year", comInfoMap.get("year"));
            model.setValue("currency", comInfoMap.get("currency"));
        }
        String menuParam =  (String) formShowParameter.getCustomParam("menu");
        String filterMap = (String) formShowParameter.getCustomParam("filterMap");
        // openTab sets menu and filterMap together, so filterMap is deserialized only when a menu
        // param is present.
        if (StringUtils.isNotEmpty(menuParam)) {
            GuideTreeMenu.GuideTreeMenuNode guideMenu = (GuideTreeMenu.GuideTreeMenuNode) ObjectSerialUtil.deSerializedBytes(menuParam);
            Map<String,Long> map= (Map<String,Long>) ObjectSerialUtil.deSerializedBytes(filterMap);
            PageManager manager = PageManagerFactory.getManager(guideMenu, getView(), map);
            manager.openPage(map);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void openPage(GuideTreeMenu.GuideTreeMenuNode guideMenu, Map<String, Long> filterMap) {
        // A null node opens nothing.
        if(guideMenu != null){
           PageManager manager = PageManagerFactory.getManager(guideMenu, getView(), filterMap);
            manager.openPage(filterMap);
        }

    }
}
