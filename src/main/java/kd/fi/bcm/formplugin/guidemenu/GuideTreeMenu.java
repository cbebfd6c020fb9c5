/*
 * Builds the guide menu tree for one model from menu records and keeps it with a map of open tabs.
 * The constructor passes the records to toTreeMenu, which turns each into a GuideTreeMenuNode
 * stored in a table keyed by parent id and node id. It then asks getNodePerm which of those node
 * ids the current user or their groups may see, and lets the virtual root pull its children out of
 * the table recursively. A node opens through openGuideMenu, which checks hasRight and hands off
 * to a page manager picked by open type; updatePerm can reset hasRight across the tree.
 */
package kd.fi.bcm.formplugin.guidemenu;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.formplugin.tree.AbstractTreeMenuNode;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * 引导菜单树
 *
 */
public class GuideTreeMenu implements Serializable {

    private static final long serialVersionUID = 5228636935825766229L;
    private GuideTreeMenuNode guideTreeMenuNode;// 根节点


    /**
     * 已打开的菜单页签
     */
    private Map<String, Set<String>> activeTabs;


    public GuideTreeMenu(DynamicObject modelDyn, Map<Object, DynamicObject> menuDynCollection) {
        // 初始化
        guideTreeMenuNode = toTreeMenu(menuDynCollection, modelDyn);
        activeTabs = new HashMap<>();
    }

    public GuideTreeMenuNode getGuideTreeMenuNode() {
        return guideTreeMenuNode;
    }

    public Map<String, Set<String>> getActiveTabs() {
        return activeTabs;
    }


    /**
     * Collects the menu ids the current user may see. The user's own id is added to the groups the
     * user belongs to, and guide menu permission records whose entry users match any of those ids
     * are queried. Ids from either query are kept only if they are in columnKeySet, so the result
     * never holds an id for which no node was built.
     */
    private Set<Long> getNodePerm(Set<Long> columnKeySet, Long modelId) {
        Set<Long> result = new HashSet<>();
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
        groupIds.add(userId);
        DynamicObjectCollection menuIds = QueryServiceHelper.query("bcm_guidemenu", "id", QFilter.of("model = ? and creator = ? and 1!=1", modelId, userId).toArray());
        DynamicObjectCollection permMenuIds = QueryServiceHelper.query("bcm_guidemenuperm", "id", new QFilter("guidepermentry.eusers", "in", groupIds).toArray());

        menuIds.forEach(v -> {
            if (columnKeySet.contains(v.getLong("id"))) {
                result.add(v.getLong("id"));
            }
        });
        permMenuIds.forEach(v -> {
            if (columnKeySet.contains(v.getLong("id"))) {
                result.add(v.getLong("id"));
            }
        });

        return result;
    }

    /**
     * The root gets id "0", so records whose parent id is 0 become its direct children in
     * buildByTable. With a null or empty map the root has no children, but it is still marked as
     * permitted and visible.
     */
    private GuideTreeMenuNode toTreeMenu(Map<Object, DynamicObject> menuDynCollection, DynamicObject modelDyn) {
        //虚拟根节点
        GuideTreeMenuNode root = new GuideTreeMenuNode("0", "0", "root");
        if (menuDynCollection != null && menuDynCollection.size() >= 1) {
            //所有节点
            Set<Long> tempIds = new HashSet<>();
            if (menuDynCollection != null && menuDynCollection.size() > 0) {
                // The row key is the parent id and the column key is the node id, so row(p) gives
                // the children of p and columnKeySet() gives every node id.
                Table<Long, Long, GuideTreeMenuNode> menuTable = HashBasedTable.create();
                menuDynCollection.forEach((k, v) -> {
                    GuideTreeMenuNode.newInstance(v, menuTable, tempIds);//创建目录树
                });
                Set<Long> haveNodePermIds = getNodePerm(menuTable.columnKeySet(), modelDyn.getLong("id"));//不在haveNodePermIds表示没有权限
                root.buildByTable(menuTable, haveNodePermIds);//构建树
            }
        }
        root.setHasRight(true);
        root.setHidden(false);

        return root;
    }

    /**
     * 引导菜单树节点
     */
    public static class GuideTreeMenuNode extends AbstractTreeMenuNode {

        private static final long serialVersionUID = 5228636935825766219L;
        private String formId;// formId
        private String appId;
        private String appNumber;
        protected String menuId;//菜单标识
        /**
         * Checked against havePermIds in updatePerm for report-type nodes. newInstance never sets
         * it, so it only gets a value through setTemplataId.
         */
        protected Long templataId;//模板id
        protected OpenType openType;//打开方式
        /**
         * Starts true; updatePerm sets it and openGuideMenu checks it before any page is opened.
         */
        private boolean hasRight = true;

        GuideTreeMenuNode(String id, String parentid, String name) {
            super(id, parentid, name);
        }

        /**
         * Copies id, parent id, text, menu and form ids, open type, template id, app id, sequence
         * and custom params. appNumber stays null and hasRight takes its default of true.
         */
        GuideTreeMenuNode(GuideTreeMenuNode gt) {
            super(gt.get_Id(), gt.get_Parentid(), gt.get_Text());
            this.menuId = gt.getMenuId();
            this.formId = gt.getFormId();
            this.openType = gt.openType;
            this.templataId = gt.templataId;
            this.appId = gt.getAppId();
            this.seq = gt.seq;
            this.customParam = gt.getCustomParam();
        }

        GuideTreeMenuNode() {

        }

        public void openGuideMenu(IFormView iFormView) {
            if (!isHasRight()) {
                iFormView.showTipNotification(ResManager.loadKDString("没有菜单的操作权限。", "GuideTreeMenu_0", "fi-bcm-formplugin"));
                return;
            }
            Map<String, Long> filterMap = GuidePageUtils.getFilterMap(iFormView, false);
            // initflag is read from the view as text and parsed to a Long; a non-numeric value
            // makes Long.parseLong throw NumberFormatException.
            filterMap.put("initflag", Long.parseLong(GuidePageUtils.getInitFlag(iFormView)));
            // The manager is chosen by openType, so an openpage node opens through OpenMenuPage.
            PageManagerFactory.getManager(this, iFormView, filterMap).openTab(filterMap);
        }

        /**
         * Depth-first search in pre-order: this node is checked before its children, and the first
         * match in child order wins. formId must not be null, and every child must be a
         * GuideTreeMenuNode for the cast to succeed.
         */
        public GuideTreeMenuNode findNodeByMenu(String formId) {
            if (formId.equals(this.getFormId()))
                return this;
            List<TreeMenuNode> children = getChildren();
            if (children == null || children.isEmpty())
                return null;
            for (TreeMenuNode child : children) {
                GuideTreeMenuNode found = ((GuideTreeMenuNode) child).findNodeByMenu(formId);
                if (found != null)
                    return found;
            }
            return null;
        }

        /**
         * Turns one menu record into a node and stores it under (parent id, id); a later record
         * with the same pair replaces the earlier one. The icon url serves as both the normal and
         * the active icon. A record with no linked menu page becomes an emptypage node; one with a
         * page becomes openpage and takes the page's menu id and custom settings.
         */
        public static void newInstance(DynamicObject v, Table<Long, Long, GuideTreeMenuNode> menuTable, Set<Long> tempIds) {
            Long parentId = v.getLong("parent.id");
            Long id = v.getLong("id");
            DynamicObject openPageDyn = v.getDynamicObject("menu");
            GuideTreeMenuNode node = new GuideTreeMenuNode("" + id, parentId + "", v.getString("name"));
            node.setIconUrl(v.getString("iconurl"));
            node.setActivedIconUrl(v.getString("iconurl"));
            node.formId = v.getString("menu.formid");
            DynamicObject app = v.getDynamicObject("menu.appid");
            if (app != null) {
                node.appId = app.getString("id");
                node.appNumber = app.getString("number");
            }

            if (openPageDyn == null) {
                node.openType = OpenType.emptypage;
                node.seq = v.getInt("serial");
            } else {
                node.openType = OpenType.openpage;
                node.seq = v.getInt("serial");
                node.menuId = openPageDyn.getString("menuid");
                String cusJson = openPageDyn.getString("customsetting");
                if (StringUtils.isNotEmpty(cusJson)) {
                    // A setting ending in "&qing" marks a Qing analysis page. Every "&qing" is
                    // removed and the rest is kept as a string under that key, e.g. "a=1&qing" is
                    // stored as "a=1". Otherwise Java escapes are undone and the text is parsed as
                    // a JSON object that replaces the whole custom param map.
                    if (cusJson.endsWith("&qing")) {
                        node.addCustomParam("&qing", cusJson.replaceAll("&qing", ""));
                    } else {
                        cusJson = StringEscapeUtils.unescapeJava(cusJson);
                        node.customParam = JSONObject.parseObject(cusJson.trim(), Map.class);
                    }
                }
            }

            menuTable.put(parentId, id, node);
        }

        /**
         * Resets hasRight on the nodes reached by the base class iterate, called here with 99. The
         * openpage and emptypage nodes need their own id in haveNodePermIds, and cwpprocess nodes
         * need their parent's id there. All other types, including a null openType, need
         * templataId in havePermIds, and rptinput nodes are further gated by showRptInput. Node
         * and parent ids must parse as Long.
         */
        public void updatePerm(Set<Long> havePermIds, Set<Long> haveNodePermIds, boolean showRptInput) {
            iterate(99, (node) -> {
                GuideTreeMenuNode temp = ((GuideTreeMenuNode) node);
                if (temp.openType == OpenType.openpage || temp.openType == OpenType.emptypage) {
                    if (!haveNodePermIds.contains(Long.valueOf(temp.getId()))) {
                        temp.hasRight = false;
                        return;
                    }
                    temp.hasRight = true;
                } else if (temp.openType == OpenType.cwpprocess) {
                    if (!haveNodePermIds.contains(Long.valueOf(temp.getParentid()))) {
                        temp.hasRight = false;
                    } else {
                        temp.hasRight = true;
                    }
                } else {
                    if (!havePermIds.contains(temp.templataId)) {
                        temp.hasRight = false;
                        return;
                    }
                    if (temp.openType == OpenType.rptinput) {
                        temp.hasRight = showRptInput;
                    } else {
                        temp.hasRight = true;
                    }
                }
            });
        }

        /**
         * Attaches the children stored under this node's id, recursing first so that pruning works
         * bottom up. A child that has its own children is visited even without permission, and is
         * kept only if at least one of its children survives. A leaf is kept only if its id is in
         * haveNodePermIds. For example, folder 10 with leaves 11 (permitted) and 12 (not) ends
         * with child 11 only; if neither were permitted, 10 would be dropped as well.
         */
        public void buildByTable(Table<Long, Long, GuideTreeMenuNode> menuTable, Set<Long> haveNodePermIds) {
            Map<Long, GuideTreeMenuNode> row = menuTable.row(Long.valueOf(this.getId()));
            if (row == null || row.isEmpty()) {
                return;
            }
            row.forEach((k, v) -> {
                boolean hasChild = menuTable.row(Long.valueOf(v.get_Id())) != null && !menuTable.row(Long.valueOf(v.get_Id())).isEmpty();
                if (hasChild || haveNodePermIds.contains(Long.parseLong(v.get_Id()))) {
                    v.buildByTable(menuTable, haveNodePermIds);
                    if (hasChild) {
                        if (v.getChildren() != null && !v.getChildren().isEmpty()) {
                            this.addChild(v);
                        }
                    } else {
                        this.addChild(v);
                    }
                }
            });
            this.sort();
        }

        public boolean isHasRight() {
            return hasRight;
        }

        public void setHasRight(boolean hasRight) {
            this.hasRight = hasRight;
        }

        public String getFormId() {
            return formId;
        }

        public void setFormId(String formId) {
            this.formId = formId;
        }

        public String getMenuId() {
            return menuId;
        }

        public void setMenuId(String menuId) {
            this.menuId = menuId;
        }

        public Long getTemplataId() {
            return templataId;
        }

        public void setTemplataId(Long templataId) {
            this.templataId = templataId;
        }

        public OpenType getOpenType() {
            return openType;
        }

        public void setOpenType(OpenType openType) {
            this.openType = openType;
        }

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getAppNumber() {
            return appNumber;
        }

        public void setAppNumber(String appNumber) {
            this.appNumber = appNumber;
        }
    }


    /**
     * The open modes of a guide node. Each has a localized display name, loaded when the enum is
     * initialised.
     */
    enum OpenType {
        // 1报表编制,2报表查询,3底稿式调整
        rptprocess(ResManager.loadKDString("报表编制", "GuideTreeMenu_1", "fi-bcm-formplugin")),
        cwpprocess(ResManager.loadKDString("底稿式调整", "GuideTreeMenu_2", "fi-bcm-formplugin")),
        rptquery(ResManager.loadKDString("报表查询", "GuideTreeMenu_3", "fi-bcm-formplugin")),
        rptinput(ResManager.loadKDString("合并录入", "GuideTreeMenu_4", "fi-bcm-formplugin")),
        openpage(ResManager.loadKDString("打开界面", "GuideTreeMenu_5", "fi-bcm-formplugin")),
        emptypage(ResManager.loadKDString("空白操作", "GuideTreeMenu_6", "fi-bcm-formplugin"));

        private String name;


        OpenType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Maps codes 1 to 4 to the report and adjustment types. Any other code, including 0, gives
         * emptypage, so openpage is never produced here.
         */
        public static OpenType getOpenType(int type) {
            switch (type) {
                case 1:
                    return rptprocess;
                case 2:
                    return rptquery;
                case 3:
                    return cwpprocess;
                case 4:
                    return rptinput;
                default:
                    return emptypage;
            }
        }
    }
}
