/*
 * Opens the page behind one guide menu node from a guide view, using the filter map the user
 * picked. openTab either shows a new bcm_guidechildpage tab or reuses an open one. A new tab gets
 * the serialized menu node, the filter map and a summary of common values. When a tab with the
 * same page id is already open, openTab activates it and hands the node straight to each OpenPage
 * plugin on that tab. Subclasses supply openPage and may adjust the new tab's parameters through
 * handleOpenTabParameter.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

abstract class AbstractPageManager implements PageManager {
    /**
     * Menu node being opened; the constructor accepts null, but getSimpleCommonInfo, openTab and
     * handleOpenTabParameter dereference it.
     */
    protected GuideTreeMenu.GuideTreeMenuNode guideMenu;
    protected IFormView fromView;
    protected Map<String, Long> filterMap;

    /**
     * Value of the filter map's "initflag" entry, used when building the menu and tab page ids.
     */
    protected String initFlag = "";
    protected String appId = "11H66HLOX4IC";
    protected String appNumber = "cm";

    /**
     * The filter map must contain "initflag", because its value is read with toString. The app id
     * and app number keep their defaults unless the node carries a non-empty app id.
     */
    public AbstractPageManager(GuideTreeMenu.GuideTreeMenuNode guideMenu, IFormView fromView, Map<String, Long> filterMap) {
        this.guideMenu = guideMenu;
        this.fromView = fromView;
        this.filterMap = filterMap;
        this.initFlag = filterMap.get("initflag").toString();
        if(guideMenu != null && !StringUtil.isEmptyString(guideMenu.getAppId())){
            this.appId = guideMenu.getAppId();
            this.appNumber = guideMenu.getAppNumber();
        }

    }


    /**
     * Registers this view as main page under both its root page id and its own page id. It then
     * caches this view's show parameter as JSON under two page cache keys, one prefixed with appId
     * and one with appNumber, so a lookup by either prefix finds it.
     */
    protected void setMainPage() {
        FormShowParameter formShowParameter = fromView.getFormShowParameter();
        SessionManager sessionManager = SessionManager.getCurrent();
        sessionManager.putMainPageId(formShowParameter.getRootPageId(), fromView.getPageId());
        sessionManager.putMainPageId(fromView.getPageId(), fromView.getPageId());
        String pageId = appId+fromView.getPageId();
        PageCache pageCache = new PageCache(pageId);
        pageCache.put(FormShowParameter.class.getSimpleName(), FormShowParameter.toJsonString(formShowParameter));
        pageId = appNumber+fromView.getPageId();
        pageCache = new PageCache(pageId);
        pageCache.put(FormShowParameter.class.getSimpleName(), FormShowParameter.toJsonString(formShowParameter));
    }

    /**
     * Collects the chosen filter values, the model id read from this view's data, and the node's
     * template id and menu id. Entity is added only when this view's data has an entity set, and
     * "cus" only when the node has a custom parameter. The child tab copies most of these values
     * into its own fields.
     */
    protected Map<String, Object> getSimpleCommonInfo() {
        IDataModel model = fromView.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        Map<String, Object> commonInfo = new HashMap<>();
        commonInfo.put("year", filterMap.get("year"));
        commonInfo.put("period", filterMap.get("period"));
        commonInfo.put("currency", filterMap.get("currency"));
        commonInfo.put("scenario", filterMap.get("scenario"));
        commonInfo.put("cslscheme",filterMap.get("cslscheme"));
        commonInfo.put("model", dataEntity.getDynamicObject("model").getLong("id"));
        commonInfo.put("template", guideMenu.getTemplataId());
        commonInfo.put("menu",guideMenu.get_Id());
        if(dataEntity.get("entity") != null) {
            commonInfo.put("entity",filterMap.get("entity"));
        }
        if(guideMenu.getCustomParam() != null) {
            commonInfo.put("cus",guideMenu.getCustomParam());
        }
        return commonInfo;
    }

    /*
     * 获取Page的唯一标识
     */
    protected String getMenuPageId() {
        return GuidePageUtils.getMenuPageId(guideMenu, fromView, initFlag);
    }


    @Override
    public void openTab(Map<String, Long> filterMap) {
        String formId = "bcm_guidechildpage";
        IFormView mainPageView = this.fromView;
        // Derived from the menu node, view and initFlag, so reopening the same menu yields the
        // same id and finds its existing tab.
        String pageId = getTabPageId();

        IFormView childView = mainPageView.getView(pageId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("filterMap", ObjectSerialUtil.toByteSerialized(filterMap));
        if (childView == null) {
            formShowParameter.setFormId(formId);
            formShowParameter.setPageId(pageId);
            // Runs before the menu and common info params are set, so a hook writing those same
            // keys would be overwritten.
            this.handleOpenTabParameter(formShowParameter);
            formShowParameter.setCustomParam("menu", ObjectSerialUtil.toByteSerialized(guideMenu));
            formShowParameter.setCustomParam("from_guide_page", true);
            formShowParameter.setCustomParam("common_guide_page", ObjectSerialUtil.toByteSerialized(getSimpleCommonInfo()));
            // The new tab is made its own root page.
            formShowParameter.setRootPageId(pageId);

            OpenStyle openStyle = formShowParameter.getOpenStyle();
            openStyle.setShowType(ShowType.NewTabPage);
            // Shown as a new tab inside the "_submaintab_" container.
            openStyle.setTargetKey("_submaintab_");
            fromView.showForm(formShowParameter);
        } else {
            // Tab already open: activate it and refresh its content in place rather than opening a
            // duplicate.
            childView.activate();
            FormViewPluginProxy pluginProxy = childView.getService(FormViewPluginProxy.class);
            pluginProxy.getPlugIns().forEach((e) -> {
                if (OpenPage.class.isAssignableFrom(e.getClass())) {
                    OpenPage.class.cast(e).openPage(this.guideMenu, filterMap);
                }
            });
            // Sends the actions queued on the child view to the client so the refreshed tab is
            // shown.
            mainPageView.sendFormAction(childView);
        }

    }

    public  String getTabPageId() {
       return GuidePageUtils.getTabPageId(guideMenu,fromView,initFlag,true);
    }


    /**
     * Default only sets the tab caption to the node's text; override to change other show
     * parameters.
     */
    protected void handleOpenTabParameter(FormShowParameter formShowParameter) {
        formShowParameter.setCaption(this.guideMenu.get_Text());
    };
}
