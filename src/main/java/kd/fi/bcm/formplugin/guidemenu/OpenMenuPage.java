/*
 * Opens the page behind an openpage guide node inside the current portal view. openPage first
 * looks for a child view under the menu page id; if one exists, it is activated and sent through
 * the parent view. Otherwise the node opens either as a Qing analysis form, when its custom params
 * hold the "&qing" key set by GuideTreeMenuNode.newInstance, or as an ordinary app menu page. Both
 * paths build a parameter map, call setMainPage and then GuidePageUtils.openApp. A failed lookup
 * shows a tip notification and stops.
 */
package kd.fi.bcm.formplugin.guidemenu;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;

/**
 * 引导页面打开的逻辑
 * 
 * 
 */
class OpenMenuPage extends AbstractPageManager {

    /**
     * Form ids whose tab gets hideNav and the caption DAB when opened through openNewAppPage.
     */
    private static List<String> singleMenus = Arrays.asList("bcm_exchangerate_maintain", //汇率设置
            "bcm_invrelation_search", //股权关系调整  股权调整
            "bcm_intergration_rule", //合并录入 集成规则设置
            "bcm_datasourceedit", //合并录入 集成规则设置
            "bcm_initperiodlist", //初始化
            "bcm_invrelation_set",
            "bcm_ajsglobalsettingedit",//调度
            "bcm_memberperm_view");

    public OpenMenuPage(GuideTreeMenu.GuideTreeMenuNode guideMenu, IFormView fromView, Map<String, Long> filterMap) {
        super(guideMenu, fromView, filterMap);
    }

    @Override
    public void openPage(Map<String, Long> filterMap) {
        IFormView mainPageView = fromView;//在父页面openTab得到的fromView是父页面(门户)
        IFormView parentView = fromView;//在父页面openTab得到的fromView是父页面(门户)
        String menuPageID = getMenuPageId();
        // Looking up the page id first means a second click reuses the page already open instead
        // of opening another.
        if (mainPageView.getView(menuPageID) == null) {
            if (guideMenu.getCustomParam().containsKey("&qing")) {
                openQingMenuApp();
            } else {
                openNewAppPage();
            }
        } else {// 页面已打开，直接激活
            IFormView childFormView = mainPageView.getView(menuPageID);
            childFormView.activate();
            parentView.sendFormAction(childFormView);//子界面是内嵌的IFormView
        }
    }

    @Override
    public String getTabPageId() {
        return GuidePageUtils.getTabPageId(guideMenu, fromView, initFlag, false);
    }

    /**
     * openPage calls this only when the node's custom params contain the "&qing" key, whose string
     * value becomes the form parameter. The form number is the node's formId and must have form
     * metadata. The node's own id and text serve as the menu id and menu name.
     */
    public void openQingMenuApp() {
        String farmNumber = guideMenu.getFormId();
        String qingMenuId = guideMenu.get_Id();
        String qingMenuName = guideMenu.get_Text();
        String formParams = guideMenu.getCustomParam("&qing").toString();
        FormConfig formConfig = FormMetadataCache.getFormConfig(farmNumber);
        if (formConfig == null) {
            fromView.showTipNotification(String.format(ResManager.loadKDString("没有找到轻分析动态编码为“ %s ”的动态表单，请前往轻分析动态表单管理中维护。", "GuideMenuChildPagePlugin_0", "fi-bcm-formplugin"), farmNumber));
            return;
        }
        if (StringUtils.isNotBlank(qingMenuId) && !StringUtils.isBlank(farmNumber)) {
            Map<String, Object> map = new HashMap<>();
            map.put("view", fromView);
            map.put("formnumber", farmNumber);
            map.put("parameter", formParams);
            map.put("menuname", qingMenuName);
            // Parameter type, open mode and permission item are left null here, whereas
            // openNewAppPage takes them from the app menu.
            map.put("parametertype", null);
            map.put("openType", null);
            map.put("permItem", null);
            map.put("pageId", getMenuPageId());
            setMainPage();
            GuidePageUtils.openApp(appId, appNumber, qingMenuId, map, fromView);
        } else {
            fromView.showTipNotification(ResManager.loadKDString("没有设置轻分析菜单对应的页面，请前往轻分析菜单管理中维护", "GuideMenuChildPagePlugin_2", "fi-bcm-formplugin"));
        }
    }

    public void openNewAppPage() {
        // The menu is looked up by the inherited appId and the node's menuId. The form bound to it
        // is opened with the menu's parameter type, fixed parameters, name, open mode and
        // permission item.
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, guideMenu.menuId);
        if (menu == null) {
            fromView.showTipNotification(ResManager.loadKDString("查询菜单信息失败。", "GuideMenuChildPagePlugin_3", "fi-bcm-formplugin"));
            return;
        }
        String formId = menu.getFormId();
        if (StringUtils.isBlank(formId)) {
            fromView.showTipNotification(ResManager.loadKDString("没有绑定菜单对应的页面，请前往开发者门户菜单管理中设置。",
                    "GuideMenuChildPagePlugin_4", "fi-bcm-formplugin"));
            return;
        }
        //AJS链接参数
        Map<String, Object> map = new HashMap<>();
        map.put("view", fromView);
        map.put("formnumber", formId);
        map.put("parametertype", menu.getParamType());// 参数类型
        // 固定参数
        Map<String, Object> parameter = JSONArray.parseObject(menu.getParams());
        if (parameter == null) {
            parameter = new HashMap<>();
        }
        handleParameter(parameter, formId);//特殊处理
        map.put("parameter", parameter);
        map.put("menuname", menu.getName());// 菜单名称
        map.put("openType", menu.getOpenType());
        map.put("permItem", menu.getPermission());
        map.put("pageId", getMenuPageId());
        // Marks the page as opened from the guide page and passes on the current view's
        // common_guide_page value.
        Map<String, Object> cusParams = Maps.newHashMap();
        cusParams.put("from_guide_page", true);
        cusParams.put("common_guide_page", fromView.getFormShowParameter().getCustomParam("common_guide_page"));
        map.put("customparameters", cusParams);
        setMainPage();
        // For forms in singleMenus the sub main tab is told to hide its navigation and is given a
        // caption before the page opens; this takes two separate metadata updates.
        if (checkHideNavigationPerm(menu.getFormId())) {
            fromView.updateControlMetadata("_submaintab_", new HashMap<String, Object>() {
                {
                    this.put("hideNav", true);
                }
            });
            fromView.updateControlMetadata("_submaintab_", new HashMap<String, Object>() {
                {
                    this.put("caption", "DAB");
                }
            });
        }
        GuidePageUtils.openApp(appId, appNumber, guideMenu.menuId, map, fromView);
    }

    private boolean checkHideNavigationPerm(String menu) {
        return singleMenus.contains(menu);
    }

    /**
     * Opens the report search form in query mode by adding used=queryreport. formId is not blank
     * here, because openNewAppPage checks it first.
     */
    private void handleParameter(Map<String, Object> parameter, String formId) {
        if (formId.equals("bcm_report_search")) {
            parameter.put("used", "queryreport");
        }
    }

}
