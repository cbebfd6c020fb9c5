/*
 * Main guide-menu page. On creation it picks a language-specific logo and loads the dimension
 * filters; if any required dimension other than entity is empty, it opens the dimension dialog
 * instead of the page. On success it registers itself as the main page and stamps an init flag. It
 * also sets the caption and builds the left navigation tree from the model's bcm_guidemenu
 * records. Last, it registers a slide-in dimension form. The tree is serialized into the page
 * cache, so later tree clicks rebuild it from there and open the clicked node. createGuideMenuPage
 * uses the base behaviour only once the init flag exists, and otherwise runs the full load again.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.FloatMenu;
import kd.bos.form.control.Image;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.lang.Lang;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 主界面插件
 */

public class GuideMenuOperatPlugin extends GuideBasePlugin implements TreeMenuClickListener {
    /**
     * APPID and APPSTR prefix this page's id to form the two PageCache keys written in
     * setMainPage. CACHE_MENU is the page-cache key for the serialized menu tree.
     */
    private static final String APPID = "11H66HLOX4IC";
    private static final String APPSTR = "cm";
    private static final String CACHE_MENU = "cache_menu";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Image logo = getControl("logo");
        Lang lang = RequestContext.get().getLang();
        // zh_CN and zh_TW get the Chinese logo; every other language gets the abbreviated one.
        logo.setUrl(String.format("images/pc/other/%s.png?v=1.0", (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) ? "logo_ccs_cn_242_72" : "logo_ccs_abbr_278_72"));
        loadCommonInfo(getFilterMap());
    }


    @Override
    public boolean loadCommonInfo(Map<String, Long> filterMaps) {
        // Even when the base load succeeds, one empty dimension other than entity turns the result
        // false.
        boolean isSuccess = super.loadCommonInfo(filterMaps);
        for (String dimensionParam : filters) {
            //组织可能存在为空的情况
            if (!"entity".equalsIgnoreCase(dimensionParam) && this.getValue(dimensionParam) == null) {
                isSuccess = false;
                break;
            }
        }
        if (!isSuccess) {
            //显示向导菜单总界面
            showGuideMenuInitialize(filterMaps);
        } else {
            setMainPage();
            setInitFlag();
            DynamicObject modelDyn = (DynamicObject) this.getValue("model");
            DynamicObject cslDyn = (DynamicObject) this.getValue("cslscheme");
            // The caption is the model name and the org view number joined by an underscore, for
            // example "Group_CS01".
            this.getView().executeClientCommand("setCaption", new Object[]{modelDyn.getString("name") + '_' + cslDyn.getString("number")});
            buildLeftTree();
            initGuideMenuDimension();
        }
        return isSuccess;
    }

    private void setInitFlag() {
        // Stores the current epoch milliseconds; hasInitFlag treats any non-empty value as
        // "initialized".
        getModel().setValue("initflag", new Date().getTime());
    }

    private boolean hasInitFlag() {
        return !StringUtil.isEmptyString((String) getModel().getValue("initflag"));
    }

    private void initGuideMenuDimension() {
        //初始化向导菜单维度界面
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> map = new HashMap<>();
        map.put("direction", "top");
        map.put("formId", "bcm_guidemenu_dimension");
        map.put("offset", 10);
        proxy.addAction("setSlideBillFormId", map);
    }


    private void showGuideMenuDimension() {
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> params = new HashMap<>(1);
        params.put("formId", "bcm_guidemenu_dimension");
        proxy.addAction("showSlideBill", params);
    }


    private void buildLeftTree() {
        TreeMenu tree = getView().getControl("navigationbar");
        GuideTreeMenu.GuideTreeMenuNode menu = generateGuideMenu();
        // Only the root's children are added, so the root node itself never shows in the
        // navigation bar.
        tree.addNodes(menu.getChildren());
    }

    /**
     * 生成向导菜单目录树结构
     */
    private GuideTreeMenu.GuideTreeMenuNode generateGuideMenu() {
        IDataModel model = this.getModel();
        //体系信息
        DynamicObject modelDyn = (DynamicObject) model.getValue("model");
        GuideTreeMenu.GuideTreeMenuNode root = new GuideTreeMenu.GuideTreeMenuNode();
        // With no model the method returns an empty root and writes no cache, so openTab later
        // finds nothing to open.
        if (modelDyn != null) {
            Map<Object, DynamicObject> menuDynCollection = BusinessDataServiceHelper.loadFromCache(MetadataServiceHelper.getDataEntityType("bcm_guidemenu"), QFilter.of("model = ?", modelDyn.getLong("id")).toArray());
            //生成树结构
            GuideTreeMenu guideTreeMenu = new GuideTreeMenu(modelDyn, menuDynCollection);
            root = guideTreeMenu.getGuideTreeMenuNode();
            //重写智能合并对应节点的文本
            GuideTreeMenu.GuideTreeMenuNode mergecontrol = root.findNodeByMenu("bcm_mergecontrol");
            // A renamed copy of the merge-control node gets the localized "智能合并" title and is
            // opened at once while the tree is built.
            if (mergecontrol != null) {
                mergecontrol = new GuideTreeMenu.GuideTreeMenuNode(mergecontrol);
                mergecontrol.setName(ResManager.loadKDString("智能合并", "GuideMenuOperatPlugin_0", "fi-bcm-formplugin", new Object[0]));
                mergecontrol.openGuideMenu(this.getView());
            }
            // Stored after the tree is built; openTab deserializes this value to find clicked
            // nodes.
            getPageCache().put(CACHE_MENU, ObjectSerialUtil.toByteSerialized(guideTreeMenu));
        }
        return root;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Float-menu item clicks and tree clicks are routed to this plugin. The menu icon and the
        // logo are optional controls, hence the null checks.
        FloatMenu floadmenu = getView().getControl("floatmenu1");
        floadmenu.addItemClickListener(this);
        TreeMenu tree = getView().getControl("navigationbar");
        tree.addTreeMenuClickListener(this);
        Vector vector = getControl("menulisticon");
        if (vector != null) {
            vector.addClickListener(this);
        }

        Image logo = getControl("logo");
        if (logo != null) {
            logo.addClickListener(this);
        }
    }

    @Override
    protected void click(String key) {
        // btn_reset rebuilds the tree only when every dimension is filled, and otherwise shows an
        // error. A logo click is passed on as btn_switch. Every key, including these, also reaches
        // super.click.
        switch (key) {
            case "menulisticon":
                showGuideMenuDimension();
                break;
            case "btn_reset":
                Map<String, Long> filterMap = GuidePageUtils.getFilterMap(this.getView(), true);
                if(filterMap!=null){
                    buildLeftTree();
                }else{
                    getView().showErrorNotification(ResManager.loadKDString("请完善维度信息。", "GuideMenuOperatPlugin_1", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "logo":
                key = "btn_switch";
                break;
        }
        super.click(key);
    }

    /**
     * 设置为主页面
     */
    protected void setMainPage() {
        IFormView formView = this.getView();
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        SessionManager current = SessionManager.getCurrent();
        // Registers this page as the main page of its root page, then stores the show parameter as
        // JSON in two page caches keyed by APPID or APPSTR plus this page id.
        current.putMainPageId(formShowParameter.getRootPageId(), formView.getPageId());
        String pageId = APPID + formView.getPageId();
        PageCache pageCache = new PageCache(pageId);
        pageCache.put(FormShowParameter.class.getSimpleName(), FormShowParameter.toJsonString(formShowParameter));
        pageId = APPSTR + formView.getPageId();
        pageCache = new PageCache(pageId);
        pageCache.put(FormShowParameter.class.getSimpleName(), FormShowParameter.toJsonString(formShowParameter));
    }

    @Override
    public void createGuideMenuPage(Map<String, Long> filterMap) {
        // Before the init flag is set, a request to create the page runs the whole loadCommonInfo
        // path instead.
        if (hasInitFlag()) {
            super.createGuideMenuPage(filterMap);
        } else {
            this.loadCommonInfo(filterMap);
        }
    }

    @Override
    public void treeMenuClick(TreeNodeEvent evt) {
        // Single and double clicks both open the node's tab.
        openTab((String) evt.getNodeId());
    }

    @Override
    public void treeMenuDoubleClick(TreeNodeEvent evt) {
        openTab((String) evt.getNodeId());
    }

    /**
     * 根据id打开对应Tab
     *
     * @param nodeId 菜单唯一标识id
     */
    private void openTab(String nodeId) {
        String cacheNode = getPageCache().get(CACHE_MENU);
        if (StringUtils.isNotEmpty(cacheNode)) {
            GuideTreeMenu root = (GuideTreeMenu) ObjectSerialUtil.deSerializedBytes(cacheNode);
            // The node id is looked up in the deserialized tree; an id it does not hold gives
            // null, and nothing opens.
            GuideTreeMenu.GuideTreeMenuNode menu = (GuideTreeMenu.GuideTreeMenuNode) root.getGuideTreeMenuNode().getTreeNode(nodeId, 10);
            if (menu != null) {
                menu.openGuideMenu(this.getView());
            }
        }
    }
}
