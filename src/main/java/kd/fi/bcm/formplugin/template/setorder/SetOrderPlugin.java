/*
 * Lets the user build an ordered list of report templates for one model and save it as
 * data-collection order records. On new data it caches the model id and draws a tree of template
 * catalogs and templates. It loads any saved order rows into the entryentity1 grid and stores a
 * JSON snapshot of that grid in the page cache. Buttons add tree selections or every template to
 * the grid, remove rows, or step through search hits held in the page cache between requests. On
 * OK, and only when the grid differs from the snapshot, it deletes the model's saved records and
 * rewrites them from the grid, numbered from 1.
 */
package kd.fi.bcm.formplugin.template.setorder;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.SearchResult;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.ReportListUtil;

/**
 * 维护取数顺序插件
 */
public class SetOrderPlugin extends AbstractBaseFormPlugin {

    /**
     * Serves both as the grid key and as the page cache key of the grid's JSON snapshot that
     * istEntryEntityDataChange compares against.
     */
    protected static final String entryentity = "entryentity1";
    public static final String TemplateTree = "membertreeap";
    /**
     * Page cache key for the serialized template tree, written by setTempalteDate2View and read
     * back by searchTemplate.
     */
    private static final String ROOT_NODE = "rootNode";
    /**
     * Page cache key for the serialized SearchResult of the last search; searchNext reads and
     * rewrites it so the position survives between requests.
     */
    private static final String CACHE_SEARCH = "cache_search";

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListeners();
    }

    private void addListeners() {
        // imageup and imagedown step through search hits, and btnok saves the order.
        this.addClickListeners("addoneb", "addallb", "deloneb", "delallb", "imageup", "imagedown" ,"btnok");

        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                String text = event.getText();
                // Null or empty text only shows a tip. Text made only of spaces passes this check
                // and is searched as an empty string after trim.
                if (text != null && !"".equals(text)) {
                    searchTemplate(text.trim());
                } else {
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }
            }
        });
    }

    private void searchTemplate(String search) {
        TreeView tree = this.getControl(TemplateTree);
        // The tree is cached only when afterCreateNewData ran with a non-empty model id; without
        // it a search does nothing and shows no message.
        String rootNodeCache = getPageCache().get(ROOT_NODE);
        if (rootNodeCache != null) {
            TreeNode root = (TreeNode) ObjectSerialUtil.deSerializedBytes(rootNodeCache);
            List<TreeNode> hitNode = new ArrayList<>();
            root.getTreeNodeListByText(hitNode, search, 999);
            SearchResult result = null;
            if (!hitNode.isEmpty()) {
                result = new SearchResult(hitNode);
                // One forward step on the fresh result picks the node to check, focus and click in
                // the tree. The stepped result is cached below so that imageup and imagedown
                // continue from it.
                TreeNode next = result.next(1);
                tree.checkNode(next);
                String parentId = next.getParentid();
                tree.focusNode(next);
                tree.treeNodeClick(parentId, next.getId());
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("没有找到相关节点，请重新输入名称后重新搜索。","SetOrderPlugin_0","fi-bcm-formplugin", new Object[0] ));
            }
            // A search with no hits puts null under this key instead of keeping the earlier
            // result.
            getPageCache().put(CACHE_SEARCH, result == null ? null : ObjectSerialUtil.toByteSerialized(result));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // 获取参数中的模型ID
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // Cached because getTemplatecatalogList reads the model id from the page cache, not from
        // the show parameter.
        getPageCache().put("KEY_MODEL_ID", modelid);


        String msg = ResManager.loadKDString("注：取数顺序解决的是不同报表之间的取数依赖，只有在包含ref()、v()公式的报表才可能需要设置。由于该功能是串行执行，无法并行执行，因此可能会影响取数性能，请谨慎使用。建议通过配置业务规则替换ref()、v()公式。", "SetOrderPlugin_8", "fi-bcm-formplugin", new Object[0] );
        getModel().setValue("description",msg);

        // With no model id the tree, grid and snapshot all stay empty, so istEntryEntityDataChange
        // treats the grid as changed on the first OK.
        if (!StringUtils.isEmpty(modelid)) {
            setTempalteDate2View(modelid);
            setTempalteOrder2View(model, modelid);

            // The snapshot is taken after the saved order is loaded, so pressing OK without edits
            // writes nothing.
            getPageCache().put(entryentity, SerializationUtils.toJsonString(getModel().getEntryEntity(entryentity)));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control evtSource  = (Control)evt.getSource();
        String key = evtSource.getKey();
        IDataModel model = this.getModel();
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        TreeView tree = this.getControl(TemplateTree);
        switch (key) {
            case "addoneb":
                // 添加成员按钮
                List<String> ids = tree.getTreeState().getSelectedNodeId();
                // Nothing is checked in the tree, so nothing is added.
                if (ids.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择需要操作的成员。","SetOrderPlugin_1","fi-bcm-formplugin", new Object[0] ));
                    return;
                }
                // Catalog node ids match no template row, so a selection of only catalogs gives an
                // empty result. A mixed selection adds just the templates, sorted by number and
                // then version number rather than in selection order.
                String selectFields  = "id,number,name,templatecatalog,group";
                DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields,
                        new QFilter[] { new QFilter("id", "in", LongUtil.toLongList(ids)) },"number asc,versionnumber asc");

                if (queryResult.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("不能添加分类节点。","SetOrderPlugin_2","fi-bcm-formplugin", new Object[0] ));
                    return;
                }
                int entryRowCount = getModel().getEntryRowCount(entryentity);
                EntryGrid entryGrid = this.getView().getControl(entryentity);
                Map<String, Object> state = entryGrid.getEntryState().getState();
                Object rowValue = state.get("row");
                Object selRows = state.get("selRows");
                List<Integer> selRowsList = new ArrayList<Integer>();
                if (selRows instanceof ArrayList) {
                    for (Object o : (ArrayList<?>) selRows) {
                        selRowsList.add(Integer.class.cast(o));
                    }
                }
                // Position handed to appendEntryRow: the last row index when no grid rows are
                // selected (2 for a three-row grid, -1 for an empty one); otherwise the grid's
                // current row from the entry state.
                int rowIndex = selRowsList.isEmpty() ? (entryRowCount - 1) : ((Integer) rowValue).intValue();
                int[] rows = model.appendEntryRow(entryentity, rowIndex, queryResult.size());
                int index = 0;
                for (DynamicObject temp : queryResult) {
                    // rows[index] pairs each query result, in query order, with one of the newly
                    // appended rows.
                    model.setValue("mid1", temp.getString("id"), rows[index]);
                    model.setValue("mnum1", temp.getString("number"), rows[index]);
                    model.setValue("mname1", temp.getString("name"), rows[index]);
                    model.setValue("group", temp.getString("group"), rows[index]);
                    index++;
                }
                break;
            case "addallb":
                // 成员全选
                DynamicObjectCollection templates = getTemplateColls(modelid);
                int[] rowsAll = model.batchCreateNewEntryRow(entryentity, templates.size());
                int indexAll = 0;
                for (DynamicObject temp : templates) {
                    model.setValue("mid1", temp.getString("id"), rowsAll[indexAll]);
                    model.setValue("mnum1", temp.getString("number"), rowsAll[indexAll]);
                    model.setValue("mname1", temp.getString("name"), rowsAll[indexAll]);
                    model.setValue("group", temp.getString("group"), rowsAll[indexAll]);
                    indexAll++;
                }
                break;
            case "deloneb":
                // 删除成员按钮
                EntryGrid eg = this.getControl(entryentity);
                // The focus row is negative when no grid row has focus.
                int row = eg.getEntryState().getFocusRow();
                if (row < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。","SetOrderPlugin_3","fi-bcm-formplugin", new Object[0] ));
                    return;
                }
                model.deleteEntryRow(entryentity, row);
                break;
            case "delallb":
                // 删除全部成员
                model.deleteEntryData(entryentity);
                break;
            case "btnok":
                // 生成排序数据
                if (istEntryEntityDataChange()) {
                    QFilter[] filters = {new QFilter("model", "=", LongUtil.toLong(modelid)) };
                    // The delete below uses the same model filter, so it removes every existing
                    // order record of this model.
                    DynamicObject[] oldData = BusinessDataServiceHelper.load("bcm_datacollectorder","id,setorder", filters);
                    if(oldData != null){
                        DeleteServiceHelper.delete("bcm_datacollectorder", filters);
                    }
                    DynamicObjectCollection selectData = model.getEntryEntity(entryentity);
                    // The snapshot is refreshed so that a second OK without edits does nothing.
                    getPageCache().put(entryentity, SerializationUtils.toJsonString(selectData));
                    // A HashSet does not keep insertion order, but the order is carried by the
                    // setorder value of each record.
                    Set<DynamicObject> newSortSet = new HashSet<DynamicObject>(10);
                    int i = 1;
                    for (DynamicObject dd : selectData) {
                        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectorder");
                        // setorder follows grid row order starting at 1: the third grid row is
                        // saved with 3.
                        order.set("setorder", i);//顺序
                        order.set("template", dd.getString("mid1"));
                        order.set("group", dd.getString("group"));
                        order.set("model", modelid);
                        newSortSet.add(order);
                        i++;
                    }
                    SaveServiceHelper.save(newSortSet.toArray(new DynamicObject[newSortSet.size()]));

                    writeLog(OpItemEnum.SETFETCHINGORDER.getName(), OpItemEnum.SETFETCHINGORDER.getName()+ ","+ ResultStatusEnum.SUCCESS.getName());
                }
                break;
            //搜索向上按钮 向上搜索
            case "imageup":
                // -1 moves back through the cached hits, and 1 moves forward.
                searchNext(-1);
                break;
            //搜索向下按钮 向下搜索
            case "imagedown":
                searchNext(1);
                break;

        }
    }

    /**
     * Steps the cached search result by step and selects the node it reaches. The result is
     * written back only after a successful step, so at either end the position stays on the last
     * node reached.
     */
    private void searchNext(int step) {
        IPageCache pageCache = getPageCache();
        String searchResultCache = pageCache.get(CACHE_SEARCH);
        if (searchResultCache != null) {
            SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
            TreeNode next = result.next(step);
            TreeView tree = this.getControl(TemplateTree);
            if (next == null) {
                // A null node means the step ran past the end in its direction: forward past the
                // last hit or back past the first.
                if (step > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。","SetOrderPlugin_4","fi-bcm-formplugin", new Object[0] ));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。","SetOrderPlugin_5","fi-bcm-formplugin", new Object[0] ));
                }
            } else {
                tree.checkNode(next);
                tree.treeNodeClick(next.getParentid(), next.getId());
                pageCache.put(CACHE_SEARCH, ObjectSerialUtil.toByteSerialized(result));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。","SetOrderPlugin_6","fi-bcm-formplugin", new Object[0] ));
        }
    }

    /**
     * Returns true when no snapshot exists, or when the grid's current JSON differs from the
     * snapshot. Any change in row content or row order therefore counts as a change.
     */
    private Boolean istEntryEntityDataChange() {

        String oldEntryEntity = getPageCache().get(entryentity);
        if(oldEntryEntity == null){
            return true;
        }
        // 先拿到分录
        DynamicObjectCollection entryentitycolls = getModel().getEntryEntity(entryentity);

        return !oldEntryEntity.equals(SerializationUtils.toJsonString(entryentitycolls));

    }


    /**
     * 把模板数据填充到左边树
     *
     * @param modelid
     */
    private void setTempalteDate2View(String modelid) {
        // 首先获取报表对象列表
        DynamicObjectCollection temlist = getTemplateColls(modelid);

        // 设置模板树以及分类树
        TreeNode rootview = ReportListUtil.getTemplateTree(mergeTemplatecatalogList(modelid), temlist, new ArrayList<>(10), "0",
                new TreeNode());
        getPageCache().put(ROOT_NODE, ObjectSerialUtil.toByteSerialized(rootview));
        TreeView tree = getControl(TemplateTree);
        // 展开树
        BCMTreeUtils.spreadAllNode(rootview);
        List<TreeNode> selNodes = new ArrayList<>(10);
        tree.addNode(rootview);
        if (!selNodes.isEmpty()) {
            tree.checkNodes(selNodes);
        }
    }


    /**
     * 把已设置的排序数据填充到中间表格
     *
     * @param model
     * @param modelid
     */
    private void setTempalteOrder2View(IDataModel model, String modelid) {
        // group is fetched so that the saved group id goes back into the grid and is saved again
        // on the next OK.
        String selectFields =  "id,template,template.name,template.number,model,setorder,group";

        // 获取当前模型下已经设置过的报表排序
        DynamicObjectCollection sortTemplateData = QueryServiceHelper.query("bcm_datacollectorder", selectFields,
                new QFilter[] { new QFilter("model", "=", LongUtil.toLong(modelid)) }, "setorder asc");

        // Rows are created in setorder ascending order, so the grid shows the saved sequence.
        if (!sortTemplateData.isEmpty()) {
            int[] rowsAll = model.batchCreateNewEntryRow(entryentity, sortTemplateData.size());
            int indexAll = 0;
            for (DynamicObject template : sortTemplateData) {
                model.setValue("mnum1", template.getString("template.number"), rowsAll[indexAll]);
                model.setValue("mname1", template.getString("template.name"), rowsAll[indexAll]);
                // The template reference read as a string fills mid1, the same field addoneb fills
                // from the template's id.
                model.setValue("mid1", template.getString("template"), rowsAll[indexAll]);
                model.setValue("group", template.getString("group"), rowsAll[indexAll]);
                indexAll++;
            }
        }
    }


    /**
     * 查询当前模型下所有表证，每个分组只取一条
     *
     * @param modelid
     * @return
     */
    private DynamicObjectCollection getTemplateColls(String modelid) {
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelid));
        // Templates of the MSN type are left out of both the tree and the add-all list.
        filter.and("templatetype", "!=", String.valueOf(TemplateTypeEnum.MSN.getType()));
        QFilter[] filters = { filter };
        String selectFields = "id,number,name,templatecatalog,group";

        DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields, filters,
                "sequence,number asc,versionnumber asc");

        DynamicObjectCollection result = new DynamicObjectCollection();

        // Keeps the first row of each group as sorted by sequence, number and then version number.
        // For two templates of one group that differ only in version, version 1 is kept and
        // version 2 is dropped.
        Set<Long> groupIds = new HashSet<>();
        queryResult.forEach(c -> {
            Long groupId = c.getLong("group");
            if (groupIds.add(groupId)) {
                result.add(c);
            }
        });

        return result;
    }

    /**
     * 把分类查询合并为需要的格式
     *
     * @param modelid
     * @return
     */
    private List<Map<String, String>> mergeTemplatecatalogList(String modelid) {
        DynamicObjectCollection doc = getTemplatecatalogList();
        List<Map<String, String>> clist = new ArrayList<>(10);
        for (DynamicObject dd : doc) {
            // Top-level catalogs (parent "0") with an empty longnumber are skipped. Each other
            // catalog becomes an id, name and parentid map for ReportListUtil.getTemplateTree.
            if ("0".equals(dd.getString("parent"))
                    && (dd.getString("longnumber") == null || dd.getString("longnumber").isEmpty())) {
                continue;
            }
            Map<String, String> map = new HashMap<>();
            map.put("id", dd.getString("id"));
            map.put("name", dd.getString("name"));
            map.put("parentid", dd.getString("parent"));
            clist.add(map);
        }
        return clist;
    }

    /**
     * 查询所有表证分类
     *
     * @return
     */
    private DynamicObjectCollection getTemplatecatalogList() {
        // Depends on KEY_MODEL_ID having been put in the page cache by afterCreateNewData before
        // the tree is built.
        QFilter filter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
        QFilter typeFilter = TemplateCatalogTypeEnum.getTemplateCalcogFilter();
        QFilter[] filters = { filter, typeFilter };
        String selectFields = "id,parent,name,longnumber";
        String orderBys = "sequence";
        return QueryServiceHelper.query("bcm_templatecatalog", selectFields, filters, orderBys);
    }
}
