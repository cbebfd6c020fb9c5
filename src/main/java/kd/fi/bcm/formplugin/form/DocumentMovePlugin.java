/*
 * Dialog that moves selected bcm_docmodel documents into a chosen directory. Before binding, it
 * builds a directory tree under a synthetic root with id "0" and caches it as JSON. The search box
 * collects matching nodes from that cache and stores them with a focus index, which the previous
 * and next buttons step through, highlighting one node at a time. Confirm checks write permission
 * on the target and name clashes there, rewrites parentid on each selected document, logs the
 * move, returns the target id to the parent and closes.
 */
package kd.fi.bcm.formplugin.form;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.DocumentUtils;

public class DocumentMovePlugin extends AbstractBaseFormPlugin {
    protected static final String TREEVIEWWAP = "treeviewap";
    /**
     * Page-cache key for the JSON of the whole tree, which the search reads instead of the tree
     * control.
     */
    protected static final String TREEROOT = "treeroot";
    /**
     * Page-cache key for the JSON array of search matches. It is set to null when the search box
     * is submitted empty.
     */
    protected static final String ROWLIST = "rowlist";
    /**
     * Page-cache key for the index into the cached matches; the code also uses the literal
     * "focus".
     */
    protected static final String FOCUS = "focus";
    protected static final Integer INITIALCAPACITY = 10;

    @Override
    public void initialize() {
        super.initialize();
        Search se = (Search) this.getControl("searchap");
        se.addEnterListener((SearchEnterEvent event) -> {
            // Clearing the cached matches makes the previous and next buttons show the "search
            // first" hint until a new search succeeds.
            if (event.getText()== null || "".equals(event.getText())) {
                this.getPageCache().put(ROWLIST, null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            } else {
                // The text is lowercased and trimmed here, and the node texts are lowercased
                // during matching, so the search ignores case.
                this.searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm", "btn_cancel", "searchbefore", "searchnext");
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        this.initTree();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch (key){
            case "btn_confirm":
                this.moveDoc();
                break;
            case "btn_cancel":
                this.getView().close();
                break;
            default:break;
        }

        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String rowcache = this.getPageCache().get(ROWLIST);
            if (rowcache == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先输入需要搜索的内容后按回车键。", "DocumentMovePlugin_1", "fi-bcm-formplugin", new Object[0]));
            } else {
                TreeNode[] rowList = (SerializationUtils.fromJsonString(rowcache, TreeNode[].class));
                // searchMember always stores "0" together with a non-empty match list, so focus
                // holds a valid index whenever ROWLIST is set by a search.
                int rowCount = Integer.parseInt(this.getPageCache().get("focus"));
                if ("searchbefore".equals(key)) {
                    // The valid range is 0 to length-1. With 3 matches, "previous" at 0 and "next"
                    // at 2 only show a hint and leave the focus unchanged.
                    if (0 == rowCount) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "DocumentMovePlugin_2", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }

                    --rowCount;
                } else {
                    if (rowList.length - 1 == rowCount) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "DocumentMovePlugin_3", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }

                    ++rowCount;
                }

                this.getPageCache().put("focus", String.valueOf(rowCount));
                TreeNode focusNode = rowList[rowCount];
                TreeView treeView = (TreeView) this.getControl("treeviewap");
                // oldnode holds the Base64 form of the last highlighted node; resetting its color
                // first keeps a single blue node.
                String oldnode = this.getPageCache().get("oldnode");
                TreeNode old = null;
                if (oldnode != null) {
                    old = (TreeNode) SerializationUtils.deSerializeFromBase64(oldnode);
                }

                if (old != null) {
                    old.setColor("");
                    treeView.updateNode(old);
                }

                focusNode.setColor("blue");
                treeView.updateNode(focusNode);
                treeView.focusNode(focusNode);
                this.getPageCache().put("oldnode", SerializationUtils.serializeToBase64(focusNode));
            }
        }
    }

    /**
     * 执行移动:修改所选文档的父目录ID为所选的目标目录ID
     */
    private void moveDoc(){

        TreeView tree = (TreeView)this.getControl("treeviewap");
        Map<String,Object> map = tree.getTreeState().getFocusNode();
        // Focusing the root yields id 0, meaning the documents move to the top level.
        Long docId = LongUtil.toLong(map.get("id"));

        // Check the write permission of the target directory
        Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Directories of type READ or NO lack write access. The root (0) and model admins skip
        // this check.
        Collection<Long> permIds = DocumentUtils.getPermIds(modelId, DataTypeEnum.READ, DataTypeEnum.NO);
        boolean admin =  MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
        if (0L != docId && permIds.contains(docId) && !admin) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("您没有目录【%s】的写入权限", "DocumentMovePlugin_4", "fi-bcm-formplugin", new Object[0]), map.get("text")));
            return;
        }


        // ids are the documents chosen in the parent form. Only their names feed the clash lookup,
        // which is limited to the target directory.
        List<Long> ids = (List) this.getView().getFormShowParameter().getCustomParam("ids");
        QFilter qFilter = new QFilter("id","in",ids);
        DynamicObject[] moveDocs = BusinessDataServiceHelper.load("bcm_docmodel", "id, parentid, type, name, dims", qFilter.toArray());

        // Check the Duplicate docs
        List<String> names = Arrays.stream(moveDocs).map(e -> e.getString("name")).collect(Collectors.toList());
        QFilter qf = new QFilter("model", QCP.equals, this.getModelId());
        qf = qf.and("name",QCP.in,names).and("parentid", QCP.equals, docId);
        DynamicObjectCollection existDocs = QueryServiceHelper.query("bcm_docmodel",
                "parentid, type, name, dims", qf.toArray());

        // Note: There may be more than one document with the same name and different report dimensions under a directory
        Table<String/*name*/, String/*type*/, List<String>/*dims*/> docTable = HashBasedTable.create();
        for (DynamicObject existDoc : existDocs){
            String name = existDoc.getString("name");
            String type = existDoc.getString("type");
            List<String> dimsList = docTable.get(name, type);
            if (null != dimsList){
                dimsList.add(existDoc.getString("dims"));
            } else {
                List<String> dims = new ArrayList<>(INITIALCAPACITY);
                dims.add(existDoc.getString("dims"));
                docTable.put(name, type, dims);
            }
        }

        for (DynamicObject moveDoc : moveDocs){
            String name = moveDoc.getString("name");
            String type = moveDoc.getString("type");
            String dims = moveDoc.getString("dims");
            List<String> dimsList = docTable.get(name, type);
            if (dimsList != null && dimsList.contains(dims)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("文件【%s】已存在",
                        "UploadDocumentPlugin_9",
                        "fi-bcm-formplugin",
                        new Object[0]),name));
                // The return comes before any write, so parentid changes already made on earlier
                // documents stay in memory and nothing is saved.
                return;
            }
            moveDoc.set("parentid", docId);
        }
        // All loaded documents share the bcm_docmodel type, so the first one's type serves for the
        // batch update; an empty load skips both the update and the log.
        if (moveDocs.length>0){
            BusinessDataWriter.update(moveDocs[0].getDynamicObjectType(),moveDocs);

            // Log
            String docs = Arrays.stream(moveDocs).map(e -> e.getString("name")).collect(Collectors.joining(";"));
            String opName = ResManager.loadKDString("文档移动", "UploadDocumentPlugin_16", "fi-bcm-formplugin", new Object[0]);
            String opDescribe = String.format(ResManager.loadKDString("%s 文档移动成功",
                    "UploadDocumentPlugin_17", "fi-bcm-formplugin", new Object[0]),docs);
            OperationLogUtil.writeOperationLog(opName, opDescribe, modelId, "bcm_docmodel");
        }

        // The target id is returned even when nothing was loaded to move.
        this.getView().returnDataToParent(docId);
        this.getView().close();
    }


    /**
     * 加载整个目录树
     */
    private void initTree(){
        Long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", QCP.equals, modelId));
        // Only directory rows (type '1') are loaded, and the directory with the localized "report
        // preparation" name is excluded.
        qfBuilder.add(new QFilter("type", QCP.equals, '1'));
        qfBuilder.add(new QFilter("name", "!=", ResManager.loadKDString("报表编制","DocumentMovePlugin_5","fi-bcm-formplugin")));

        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId));

        if(!adminUserBol){
            //排除无权限的目录
            qfBuilder.add(new QFilter("id", QCP.not_in, DocumentUtils.getPermIds(modelId, DataTypeEnum.NO)));
        }
        // Ordering by fseq fixes the order of siblings under each parent.
        DynamicObjectCollection nodes = QueryServiceHelper.query("bcm_docmodel", "id,name,parentid,fseq", qfBuilder.toArray(),"fseq ASC");

        TreeNode catalog = new TreeNode();
        List<Map<String, String>> treeList = new ArrayList<>(INITIALCAPACITY);
        if (!CollectionUtils.isEmpty(nodes)) {
            for(DynamicObject node: nodes) {
                Map<String, String> memberMap = new HashMap<>(16);
                memberMap.put("id", node.getString("id"));
                memberMap.put("name", node.getString("name"));
                memberMap.put("parentid", node.getString("parentid"));
                treeList.add(memberMap);
            }
        }

        // 加载根节点
        catalog.setParentid("");
        catalog.setText(ResManager.loadKDString("根", "DocumentMovePlugin_6", "fi-bcm-formplugin", new Object[0]));
        // Directories whose parentid reads "0" become the root's direct children.
        catalog.setId("0");
        catalog.setIcon("kdfont kdfont-wenjianjia");
        // 加载根下的一级节点和下面的子节点
        setEntryNode(catalog, treeList, catalog.getId());

        TreeView tree = (TreeView) this.getControl("treeviewap");
        tree.deleteAllNodes();
        tree.addNode(catalog);
        tree.expand(catalog.getId());
        tree.focusNode(catalog);
        // The built tree is cached so that the search can walk it without reading the control.
        this.getPageCache().put(TREEROOT, SerializationUtils.toJsonString(catalog));
    }

    /**
     *
     *加载指定headId的节点下的所有子节点
     * @param rootNodeList 数据库中所有数据的List集合
     * @param headId 上级的id
     * @param root 根节点
     * @return 树
     */
    private static TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        // Grouping nodes by parentid lets createNode fetch each node's children with one map
        // lookup instead of scanning the whole list.
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(16);
        Iterator nodeIterator = rootNodeList.iterator();

        while(nodeIterator.hasNext()) {
            Map<String, String> node = (Map)nodeIterator.next();
            String parentId = node.get("parentid");
            List<Map<String, String>> nodeList = nodeMap.computeIfAbsent(parentId, (e) -> {
                return new ArrayList(INITIALCAPACITY);
            });
            nodeList.add(node);
        }

        return createNode(root, nodeMap, headId);
    }

    /**
     *
     * @param root 树
     * @param nodeMap 节点Map
     * @param headId 指定的上级ID
     * @return 树
     */
    private static TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
        // This builds the tree depth-first. Each child gets its own subtree before being attached,
        // and a headId with no children adds nothing.
        List<Map<String, String>> list = (List)nodeMap.get(headId);
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                children = new ArrayList(list.size());
                root.setChildren(children);
            }

            Iterator entryIterator = list.iterator();
            while(entryIterator.hasNext()) {
                Map<String, String> map = (Map)entryIterator.next();
                TreeNode entry = new TreeNode();
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
                entry.setIcon("kdfont kdfont-wenjianjia");
                String entryHeadId = map.get("id");
                createNode(entry, nodeMap, entryHeadId);
                ((List)children).add(entry);
            }

        }
        return root;
    }

    /**
     * 查询目录树搜索
     * @param text 输入的内容
     */
    private void searchMember(String text) {
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get(TREEROOT), TreeNode.class);
        TreeView mTree = (TreeView)this.getControl("treeviewap");

        // 查询当前搜索到的行的集合
        List<TreeNode> treeNodes = new ArrayList(INITIALCAPACITY);
        // Matches are collected in pre-order (a parent before its children), which is the order
        // the previous and next buttons follow.
        treeNodes = this.getTreeNodeListByText(root, treeNodes, text);

        // 改变当前树
        List<TreeNode> alltreeNodes = new ArrayList(INITIALCAPACITY);
        // An empty text matches every node, so this collects the whole tree. It marks each node
        // opened, which expands the full tree in the control.
        alltreeNodes = this.getTreeNodeListByText(root, alltreeNodes, "");
        Iterator nodeIterator = alltreeNodes.iterator();
        while(nodeIterator.hasNext()) {
            TreeNode treeNode = (TreeNode)nodeIterator.next();
            treeNode.setIsOpened(true);
        }
        mTree.updateNodes(alltreeNodes);

        if (!treeNodes.isEmpty()) {
            this.getPageCache().put(ROWLIST, SerializationUtils.toJsonString(treeNodes.toArray()));
            TreeNode asd = treeNodes.get(0);
            // A new search always restarts navigation at the first match.
            this.getPageCache().put("focus", "0");
            mTree.updateNode(asd);
            mTree.focusNode(asd);
        } else {
            // With no matches, ROWLIST and focus are not updated, so they keep what an earlier
            // search stored.
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DocumentMovePlugin_7", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 遍历树节点 取出text包含查询文本的节点
     * @param node 树
     * @param treeNodes 树节点的List
     * @param text 查询文本
     * @return 包含text的树节点集合
     */
    private List<TreeNode> getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text) {
        // Matching is a case-insensitive substring test on the node text, applied to the root as
        // well.
        if (node.getText().toLowerCase().contains(text.toLowerCase())) {
            treeNodes.add(node);
        }

        if (node.getChildren() != null) {
            Iterator childIterator = node.getChildren().iterator();

            while(childIterator.hasNext()) {
                TreeNode child = (TreeNode)childIterator.next();
                this.getTreeNodeListByText(child, treeNodes, text);
            }
        }
        return treeNodes;
    }
}
