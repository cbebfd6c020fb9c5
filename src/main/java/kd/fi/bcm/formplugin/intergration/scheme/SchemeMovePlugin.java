/*
 * Moves the schemes selected in the parent list into another scheme catalog. beforeBindData builds
 * a tree of the model's catalogs and caches it as JSON in the page cache. The search box and the
 * up and down images read that cached tree, so they depend on the tree having been built first. A
 * search focuses the first node whose text contains the typed text and stores the search key and
 * match index. The images then step backward or forward through the same matches. Confirm writes
 * the focused node's id into each loaded scheme's templatecatalog, saves the schemes, logs a move
 * and closes the dialog.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @Description 方案移动插件
 */
@Deprecated
public class SchemeMovePlugin extends AbstractBaseFormPlugin {
    /**
     * Page-cache key for the serialized list of matches from the last search.
     */
    private static final String ROWLIST = "rowlist";
    /**
     * Page-cache key for the serialized index of the first match.
     */
    private static final String FOCUS = "focus";
    /**
     * Page-cache key for the JSON of the whole catalog tree. Searching and stepping read the tree
     * from here.
     */
    private static final String TREEROOT = "treeroot";
    /**
     * Key of the tree control, shared by building, searching and moving.
     */
    private static final String SCHEMECATALOG = "schemecatalog";
    /**
     * Page-cache key for the JSON holding the current search key, its matches and the focused
     * index.
     */
    private static final String CUR_SEARCH_FOCUS = "cur_search_focus";

    /**
     * Localized operation name used in the move log entry.
     */
    private String getOperationMove() {
        return ResManager.loadKDString("移动", "SchemeMovePlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Localized status text written as the outcome of a successful move.
     */
    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "SchemeMovePlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "SchemeMovePlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
        Search se = this.getControl("searchap");
        se.addEnterListener(searchEvent -> {
            // An empty search clears ROWLIST and only shows a tip, leaving the cached focus state
            // untouched.
            if (searchEvent.getText() == null || "".equals(searchEvent.getText())) {
                this.getPageCache().put(ROWLIST, null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            } else {
                this.searchMember(searchEvent.getText().trim());
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("bar_confirm", "bar_cancel", "imageup", "imagedown");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initTree();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        switch (control.getKey()) {
            case "bar_confirm":
                moveScheme();
                break;
            case "imageup":
                // Type 1 steps to the previous match and type 2 to the next.
                selectNext(1);
                break;
            case "imagedown":
                selectNext(2);
                break;
            default:
                break;
        }

    }

    private void selectNext(int type) {
        // 获取搜索的项
        Search se = this.getControl("searchap");
        String searchKey = se.getSearchKey();
        // Stepping needs the text currently in the search box.
        if (searchKey == null || StringUtils.isEmpty(searchKey.trim())) {
            return;
        }
        searchKey = searchKey.trim();
        // 获取当前选中的项的关键字
        String curSearchFocus = this.getPageCache().get(CUR_SEARCH_FOCUS);
        if (StringUtils.isEmpty(curSearchFocus)) {
            return;
        }
        Map<String, Object> searchFocusMap = JSONObject.parseObject(curSearchFocus, Map.class);
        String key = (String)searchFocusMap.get("key");
        // Stepping only works while the box text still equals the key of the last search. New text
        // has to be searched with Enter first.
        if (!searchKey.equals(key)) {
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);
        List<TreeNode> treeNodes = new ArrayList<>();
        // The matches are recomputed from the cached tree in the same pre-order that searchMember
        // used, so the cached index still points to the same node.
        treeNodes = this.getTreeNodeListByText(root, treeNodes, searchKey);
        // 获取当前选中项的索引
        Integer indexStr = (Integer)searchFocusMap.get("index");
        // For example, with 3 matches an up step at index 0 is refused, and so is a down step at
        // index 2.
        if (indexStr == 0 && type == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "SchemeMovePlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (indexStr == treeNodes.size() - 1 && type == 2) {
            this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "SchemeMovePlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // For example, index 1 becomes 0 on an up step and 2 on a down step.
        if (type == 1) {
            indexStr--;
        } else {
            indexStr++;
        }
        TreeView mTree = this.getControl(SCHEMECATALOG);
        TreeNode asd = treeNodes.get(indexStr);
        mTree.updateNode(asd);
        mTree.focusNode(asd);
        // 缓存当前选中项的信息，在切换搜索内容之前，数据项不变
        this.caCheCurSearchFocus(treeNodes, indexStr, searchKey);
    }

    /**
     * Builds the tree from the model's catalogs, leaving out type "2", ordered by id. A row whose
     * parent is 0 counts as the root, and if there are several, the last one in id order wins. Its
     * id goes into the "focusnodeid" and "headnodeid" cache entries.
     */
    private void initTree() {
        TreeNode schemecatalog = new TreeNode();
        String algoKey = this.getClass().getName();
        String modelID = (String)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        String entityName = "bcm_schemecatalog";
        String selectFields = "id,name,number,parent";
        QFilter fmodelid = new QFilter("model", "=", LongUtil.toLong(modelID));
        QFilter typeQf = new QFilter("type", "!=", "2");
        QFilter[] filters = new QFilter[] {fmodelid, typeQf};
        String orderBys = "id";
        Long rootid = null;
        DynamicObjectCollection dcs =
            QueryServiceHelper.query(algoKey, entityName, selectFields, filters, orderBys);
        List<Map<String, String>> treeList = new ArrayList<Map<String, String>>();
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject task : dcs) {
                Map<String, String> memberMap = new HashMap<String, String>();
                memberMap.put("id", task.get("id").toString());
                memberMap.put("number", (String)task.get("number"));
                memberMap.put("name", (String)task.get("name"));
                memberMap.put("parentid", task.get("parent").toString());
                treeList.add(memberMap);
                if ("0".equals(task.get("parent").toString())) {
                    rootid = task.getLong("id"); // 父级ID为0时认为是根节点
                    this.getPageCache().put("focusnodeid", rootid.toString());
                    this.getPageCache().put("headnodeid", rootid.toString());
                }
            }
        }
        // The displayed top node carries the root catalog's id and a localized label. With no root
        // it gets an empty id.
        schemecatalog.setId(rootid != null ? rootid.toString() : "");
        schemecatalog.setParentid("");
        schemecatalog.setText(ResManager.loadKDString("方案分类", "SchemeMovePlugin_3", "fi-bcm-formplugin", new Object[0]));
        // 把整个list缓存起来
        this.getPageCache().put("treelist", SerializationUtils.toJsonString(treeList));
        // 设置子节点
        BCMTreeUtils.setEntryNode(schemecatalog, treeList, rootid != null ? rootid.toString() : "");
        BCMTreeUtils.spreadAllNode(schemecatalog); // 结点全部展开
        TreeView tree = this.getControl(SCHEMECATALOG);
        tree.addNode(schemecatalog);
        // The top node starts focused, so confirming without picking a node moves the schemes into
        // the root catalog.
        tree.focusNode(schemecatalog);
        getPageCache().put(TREEROOT, SerializationUtils.toJsonString(schemecatalog));
    }

    /**
     * Collects every node whose text matches, then uses an empty filter to collect every node. All
     * nodes are marked opened and refreshed, so the focused first match is visible.
     */
    private void searchMember(String text) {
        TreeNode root = SerializationUtils.fromJsonString(getPageCache().get(TREEROOT), TreeNode.class);
        TreeView mTree = this.getControl(SCHEMECATALOG);
        List<TreeNode> treeNodes = new ArrayList<TreeNode>();
        treeNodes = getTreeNodeListByText(root, treeNodes, text);
        List<TreeNode> alltreeNodes = new ArrayList<TreeNode>();
        alltreeNodes = getTreeNodeListByText(root, alltreeNodes, "");
        for (TreeNode treeNode : alltreeNodes) {
            treeNode.setIsOpened(true);
        }
        mTree.updateNodes(alltreeNodes);
        if (treeNodes.size() > 0) {
            // Caches the matches and the focus index 0 together with the search state that
            // selectNext reads.
            this.getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
            TreeNode asd = treeNodes.get(0);
            getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(Integer.valueOf(0)));
            mTree.updateNode(asd);
            mTree.focusNode(asd);
            // 将当前选中信息缓存
            this.caCheCurSearchFocus(treeNodes, 0, text);
        } else {
            this.getView().showTipNotification(
                ResManager.loadKDString("暂无相关数据。", "SchemeMovePlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 缓存当前搜索状态
     *
     * @param treeNodes
     * @param index
     * @param seachKey
     */
    private void caCheCurSearchFocus(List<TreeNode> treeNodes, Integer index, String seachKey) {
        Map<String, Object> searchFocusMap = new HashMap<>();
        searchFocusMap.put("key", seachKey);
        searchFocusMap.put("treeNodes", treeNodes);
        searchFocusMap.put("index", index);
        this.getPageCache().put(CUR_SEARCH_FOCUS, JSONObject.toJSONString(searchFocusMap));
    }

    /**
     * Walks the tree depth first, adding each parent before its children, and appends to the list
     * it was given and returns that same list. Matching is a case-insensitive substring test, so
     * "Cat" matches "My catalog", and an empty text matches every node.
     */
    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        if (node.getText().toLowerCase(Locale.ENGLISH).contains(text.toLowerCase(Locale.ENGLISH))) {
            treeNodes.add(node);
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text);
            }
        }
        return treeNodes;
    }

    /**
     * The target catalog is the id of the tree's focused node.
     */
    private void moveScheme() {
        TreeView tree = this.getControl(SCHEMECATALOG);
        Map<String, Object> map = tree.getTreeState().getFocusNode();
        String newnodeId = (String)map.get("id");
        BillList billList = this.getView().getParentView().getControl("billlistap"); // 取出billlist控件
        DynamicObject[] oo = null;
        // For a bcm_isscheme list, only the first selected row's number is used, and every scheme
        // in the model with that number is loaded. Other lists load all selected rows by primary
        // key.
        if (billList.getBillFormId().equals("bcm_isscheme")) {
            String number = billList.getSelectedRows().get(0).getNumber();
            QFBuilder qfb = new QFBuilder("model", "=", LongUtil.toLong(this.getFormCustomParam("KEY_MODEL_ID")));
            qfb.add("number", "=", number);
            oo = BusinessDataServiceHelper.load("bcm_isscheme", "id, number, templatecatalog", qfb.toArray());
        } else {
            oo = BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(),
                billList.getEntityType());
        }
        for (DynamicObject dd : oo) {
            dd.set("templatecatalog", newnodeId);
        }
        // Saves every loaded record with its new templatecatalog.
        SaveServiceHelper.save(oo);
        // The log takes the number and name of the first selected row and always records success.
        writeOperationLog(getOperationMove(),
            billList.getSelectedRows().get(0).getNumber(),
            billList.getSelectedRows().get(0).getName(), getOperationStstusSuccess()); // 写
        // 移动
        // 操作
        // 日志
        this.getView().close();
    }
}
