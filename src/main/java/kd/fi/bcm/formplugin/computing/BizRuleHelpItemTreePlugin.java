/*
 * Serves a rule help browser made of a catalog tree, a list of help items, a markdown pane and a
 * keyword search. The list shows items in the focused catalog and all its descendants, and the
 * pane shows the content of the clicked item. The page cache carries state between requests:
 * "categoriesCache" holds catalogs grouped by parent id, "itemCache" maps each item id to
 * "name:number:group", and "items" holds the comma-separated ids of the last search hits.
 * initTree, run from afterCreateNewData, builds the tree and fills itemCache, which search later
 * reads. refreshBillList chooses between the descendant filter and the search-hit filter.
 */
package kd.fi.bcm.formplugin.computing;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.upgrade.RuleHelpItemUpgradeService;
import kd.fi.bcm.common.util.ObjectSerialUtil;

import org.apache.commons.lang.StringUtils;

public class BizRuleHelpItemTreePlugin extends AbstractListPlugin implements ClickListener, ListRowClickListener,
        TreeNodeClickListener, SearchEnterListener {
    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String KEY_BILLLIST = "billlistap";
    private static final String KEY_SEARCH = "searchap";
    private static final String BTN_REFRESH = "btn_refresh";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initTree();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList list = this.getControl(KEY_BILLLIST);
        list.addListRowClickListener(this);

        TreeView treeView = this.getControl(KEY_TREEVIEW);
        treeView.addTreeNodeClickListener(this);

        Search search = this.getControl(KEY_SEARCH);
        search.addEnterListener(this);
        // Toolbar clicks, including btn_refresh, arrive through itemClick.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_REFRESH.equals(itemKey)) {
            // 异步更新规则帮助信息
            TreeView tree = this.getControl(KEY_TREEVIEW);
            // The focused node id becomes the root of the catalog filter. With no focused node 0
            // is used, which is the root node's id.
            Map<String, Object> node = tree.getTreeState().getFocusNode();
            Long id = node == null ? 0L : Long.parseLong(node.get("id").toString());
            Search search = this.getControl(KEY_SEARCH);
            // The search text is cleared because the list is refreshed by catalog, not by the last
            // search.
            search.setSearchKey("");
            refreshBillList(id, true);
            // The help item upgrade runs on a background thread after the list refresh has already
            // been issued, so the list shown does not wait for it.
            ThreadPoolService.runRulesAsyncThread(() -> {
                new RuleHelpItemUpgradeService().upgrade();
            });
        }

    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("refresh".equals(key)) {
            TreeView tree = this.getControl(KEY_TREEVIEW);
            Map<String, Object> node = tree.getTreeState().getFocusNode();
            // Same catalog refresh as btn_refresh, but the search text is kept and the upgrade is
            // not run.
            Long id = node == null ? 0L : (Long) node.get("id");
            refreshBillList(id, true);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Control source = (Control) evt.getSource();
        if (KEY_TREEVIEW.equals(source.getKey())) {
            // Passing true forces the descendant filter, even for the root id 0.
            refreshBillList(Long.valueOf(((TreeView) this.getControl(KEY_TREEVIEW)).getTreeState().getFocusNodeId()), true);
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        BillList list = this.getView().getControl(KEY_BILLLIST);
        ListSelectedRow info = list.getCurrentSelectedRowInfo();
        if (info != null) {
            Object pk = info.getPrimaryKeyValue();
            // Loads the clicked item by primary key to get its markdown content. Empty content
            // blanks the pane, so the previous item's text is not left showing.
            DynamicObject item = BusinessDataServiceHelper.loadSingle(pk, "bcm_rulehelperitem", "id,number,name,content");
            Markdown mk = this.getView().getControl("markdownap");
            String content = item.getString("content");
            if (StringUtils.isNotEmpty(content)) {
                mk.setText(content);
            } else {
                mk.setText("");
            }
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        // Keywords longer than 50 characters are rejected. An empty keyword resets the list to
        // every catalog under the root.
        if (searchText.length() > 50) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("关键字长度最大支持50个字符，请重新输入。", "BizRuleHelpItemTreePlugin_2", "fi-bcm-formplugin"));
        } else if (StringUtils.isNotEmpty(searchText)) {
            // loadItems stored itemCache during initTree; it is deserialized on each search.
            String cache = this.getPageCache().get("itemCache");
            Map<String, String> itemCache = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(cache);
            boolean found = searchKeywords(searchText, itemCache);
            if (!found)
                this.getView()
                        .showTipNotification(ResManager.loadKDString("很抱歉没有找到匹配的帮助信息。", "BizRuleHelpItemTreePlugin_1", "fi-bcm-formplugin"));
        } else {
            refreshBillList(0L, true);
        }
    }

    /**
     * Picks the list filter. nodeId 0 with isNodeClick false is search mode: it filters by the ids
     * in the "items" cache, or by nothing when that is empty. Any other call filters by group over
     * the node and all its descendants. The filter is applied both as the list's filter parameter
     * and through a set-filter listener; then the list refreshes and its selection is cleared.
     */
    private void refreshBillList(Long nodeId, boolean isNodeClick) {
        BillList billList = this.getControl(KEY_BILLLIST);
        FilterParameter fp = new FilterParameter();
        QFilter filter;
        if (nodeId == 0L && !isNodeClick) {
            String items = this.getPageCache().get("items");
            if (StringUtils.isNotEmpty(items)) {
                filter = new QFilter("id", "in", getIDList(items));
            } else {
                filter = null;
            }
        } else {
            List<Long> asList = findChildrenNodes(nodeId);
            filter = new QFilter("group", "in", asList);
        }
        fp.setFilter(filter);
        billList.setFilterParameter(fp);
        billList.addSetFilterListener(event -> event.getQFilters().add(filter));
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * Returns false when nothing matches. Otherwise searchAndShowEntry has already stored the hit
     * ids, and the refresh in search mode shows only those items.
     */
    private boolean searchKeywords(String text, Map<String, String> items) {
        Long nodeId = searchAndShowEntry(text, items);
        if (nodeId == null)
            return false;
        refreshBillList(nodeId, false);
        return true;
    }

    /**
     * Returns the id itself plus every descendant catalog id. Example: if root 0 has children 10
     * and 11, and 11 has child 12, the result is [10, 12, 11, 0].
     */
    private List<Long> findChildrenNodes(long id) {
        ArrayListMultimap<String, DynamicObject> allCategories = this.getAllCategories();
        List<DynamicObject> dynamicObjects = allCategories.get(String.valueOf(id));
        List<Long> childIds = new LinkedList<Long>();
        if (dynamicObjects == null)
            return childIds;

        getChild(allCategories, String.valueOf(id), childIds);
        return childIds;
    }

    /**
     * Depth-first walk that adds every descendant before the parent itself, so the ids come out in
     * post-order.
     */
    private void getChild(ArrayListMultimap<String, DynamicObject> allCategories, String parent, List<Long> childIds) {
        List<DynamicObject> dynamicObjects = allCategories.get(parent);
        for (DynamicObject dynamicObject : dynamicObjects) {
            getChild(allCategories, dynamicObject.getString("id"), childIds);
        }

        childIds.add(Long.parseLong(parent));

    }

    /**
     * Parses a comma-separated id string, as stored under "items", into Long ids; a non-numeric
     * entry throws NumberFormatException.
     */
    private List<Object> getIDList(String group) {
        String[] strs = group.split(",");
        List<Object> ids = new ArrayList<>(strs.length);
        for (String str : strs) {
            ids.add(Long.parseLong(str));
        }
        return ids;
    }

    /**
     * Rebuilds the tree under a root node with id "0", so catalogs whose parent is 0 form its top
     * level. It then loads the item cache that search depends on.
     */
    private void initTree() {
        TreeView tree = this.getControl(KEY_TREEVIEW);
        tree.deleteAllNodes();
        TreeNode rootNode = new TreeNode("", "0", ResManager.loadKDString("全部", "BizRuleHelpItemTreePlugin_0", "fi-bcm-formplugin"));
        tree.addNode(rootNode);
        tree.focusNode(rootNode);
        setChildrenNode(rootNode);
        tree.expand("0");

        loadItems();
    }

    private Long searchAndShowEntry(String text, Map<String, String> items) {
        // Old hits are removed first, so a search with no match leaves no stale ids behind.
        this.getPageCache().remove("items");
        StringJoiner joiner = new StringJoiner(",");
        items.forEach((key, value) -> {
            // Case-insensitive substring match over the whole cached value, so a keyword can match
            // the item number as well as the name; e.g. "rate" matches "Exchange Rate:R01:5".
            if (value.toLowerCase().contains(text.toLowerCase())) {
                joiner.add(key);
            }
        });

        if (joiner.length() == 0)
            return null;
        // On a hit the root node is focused and 0 is returned, so the caller filters by the stored
        // ids rather than by a catalog.
        showEntry("0");

        this.getPageCache().put("items", joiner.toString());
        return 0L;
    }

    /**
     * Attaches child nodes, read from the parent-keyed category map, to the given node and
     * recurses into the new nodes.
     */
    private void setChildrenNode(TreeNode parentNode) {
        String pNodeId = parentNode.getId();
        ArrayListMultimap<String, DynamicObject> allCategories = this.getAllCategories();
        List<DynamicObject> list = allCategories.get(pNodeId);
        if (list != null) {
            List<TreeNode> children = new ArrayList<>(10);
            for (DynamicObject dyn : list) {
                TreeNode node = new TreeNode(pNodeId, dyn.getString("id"), dyn.getString("name"));
                children.add(node);
                for (TreeNode child : children) {
                    setChildrenNode(child);
                }
            }
            if (!children.isEmpty())
                parentNode.setChildren(children);
        }
    }

    private List<TreeNode> getChildNodes(String pNodeId) {
        ArrayListMultimap<String, DynamicObject> allCategories = this.getAllCategories();
        List<DynamicObject> list = allCategories.get(pNodeId);
        if (list != null) {
            for (DynamicObject dyn : list) {
                String id = dyn.getString("id");
                String title = dyn.getString("name");
                TreeNode node = new TreeNode(pNodeId, id, title);
                if (QueryServiceHelper.exists("bcm_rulehelpercatalog", new QFilter[]{new QFilter("parent", "=", Long.parseLong(id))})) {
                    node.setChildren(getChildNodes(id));
                }
            }
        }
        DynamicObjectCollection categories = QueryServiceHelper.query("bcm_rulehelpercatalog", "id,parent,name", null);
        List<TreeNode> nodes = new ArrayList<>(categories.size());
        for (DynamicObject category : categories) {
            long pid = category.getLong("parent");
            String id = String.valueOf(category.get("id"));
            String title = category.getString("name");
            TreeNode node = new TreeNode(String.valueOf(pid), id, title);
            if (QueryServiceHelper.exists("bcm_rulehelpercatalog", new QFilter[]{new QFilter("parent", "=", Long.parseLong(id))})) {
                node.setChildren(getChildNodes(id));
            }
        }
        return nodes;
    }

    private void showEntry(String nodeId) {
        TreeView tree = this.getControl(KEY_TREEVIEW);
        tree.showNode(nodeId);
        // focusNode is given a TreeNode built from the id alone, with an empty parent and title.
        tree.focusNode(new TreeNode("", nodeId, ""));
    }

    private void loadItems() {
        // Items are read ordered by number. Each is cached by id as "name:number:group", the
        // format searchAndShowEntry matches against.
        DynamicObjectCollection items = QueryServiceHelper.query("bcm_rulehelperitem", "id,group,number,name", null,
                "number");
        Map<String, String> cache = new HashMap<>(16);
        for (DynamicObject item : items) {
            long pid = item.getLong("group");
            String parent = String.valueOf(pid);
            String id = String.valueOf(item.get("id"));
            String number = item.getString("number");
            String title = item.getString("name");
            cache.put(id, title + ":" + number + ":" + parent);
        }
        // Page cache values are strings, so the map is stored serialized.
        this.getPageCache().put("itemCache", ObjectSerialUtil.toByteSerialized(cache));
    }

    /**
     * Builds the catalog map on first use and caches it serialized. It is keyed by parent id and
     * ordered by level then dseq, so children keep their display order. Every call deserializes
     * the map from the page cache.
     */
    private ArrayListMultimap<String, DynamicObject> getAllCategories() {
        String categoriesCache = this.getPageCache().get("categoriesCache");
        if (StringUtils.isEmpty(categoriesCache)) {
            ArrayListMultimap<String, DynamicObject> map = ArrayListMultimap.create();
            DynamicObjectCollection categories = QueryServiceHelper
                    .query("bcm_rulehelpercatalog", "id,parent,name", null, "level,dseq");
            for (DynamicObject category : categories) {
                map.put(category.getString("parent"), category);
            }
            categoriesCache = ObjectSerialUtil.toByteSerialized(map);
            this.getPageCache().put("categoriesCache", categoriesCache);
        }
        return (ArrayListMultimap<String, DynamicObject>) ObjectSerialUtil.deSerializedBytes(categoriesCache);
    }

}
