/*
 * Drives a template list page: the bill list is bound to the template entity, filtered by the
 * focused catalog tree node, and the toolbar buttons in btnAuth are enabled or disabled each time
 * rows are clicked. setFilter runs with each list query and leaves permission results in the page
 * cache under "readOnlytemplates" and "categoryReadOnly". The row-click path later reads these
 * through checkTmpAuth and dealTemplatePermission. checkTmpAuth may add further template ids to
 * the cached read-only list when a catalog, or one of its ancestors in the cached tree, is
 * read-only. Moving templates opens a modal form whose close callback refreshes the list, and
 * toggling the include-subcatalogs checkbox refreshes it too.
 */
package kd.fi.bcm.formplugin.template;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.common.TemplateConstant;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class AbstractTemplateListPlugin extends AbstractTemplateTreePlugin implements IRefreshList {

    private static final String BILL_LIST_AP = "billlistap";
    protected static final String TREE_CHECK_BOX = "treecheckbox";
    private static final String TEMPLATE_CATALOG = "templatecatalog";
    /**
     * Toolbar keys switched together by setButtonEnableForPerm and afterPermissionCross; a key
     * left out of this array keeps its state whatever the template permissions are.
     */
    protected static final String[] btnAuth = new String[] {"btn_movetemplate",
            "btn_deltemplate", "btn_enable", "btn_addcustomtemplate", "btn_version",
            "btn_more", "barcopy", "btn_disable", "btn_distribution"};

    //授权传过来的参数 种指参数:1.只读
    protected String isCategoryReadOnly;//分类权限资源的权限

    @Override
    public void initialize() {
        super.initialize();
        // Binding happens at initialize so that the list queries the entity returned by
        // getFormTemplateEntity, which subclasses may override.
        BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
        billList.setBillFormId(getFormTemplateEntity());
    }

    @NotNull
    protected String getFormTemplateEntity() {
        return "bcm_templateentity";
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
        billList.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                // Buttons are first set from checkTmpAuth; the permission-cross pass runs only
                // when that has disabled them, and it can only re-enable them.
                if(!setButtonEnableForPerm(evt)){
                    afterPermissionCross(evt);
                }
            }
        });
    }

    /**
     * Under data-permission crossing, re-enables the btnAuth buttons when dealTemplatePermission
     * finds none of the selected rows read-only; it never disables anything, and without crossing
     * it does nothing.
     */
    private void afterPermissionCross(ListRowClickEvent evt) {
        if (isUsePermissionCross()) {//数据权限交叉
            ListSelectedRowCollection rows = evt.getListSelectedRowCollection();
            Iterator<ListSelectedRow> iterator = rows.iterator();
            boolean allWritable = true;
            while (iterator.hasNext()) {
                ListSelectedRow next = iterator.next();
                // Every button in btnAuth is re-enabled only when no selected template is
                // read-only.
                if (dealTemplatePermission(LongUtil.toLong(next.getPrimaryKeyValue()))) {
                    allWritable = false;
                    break;
                };
            }
            if (allWritable) {
                getView().setEnable(true, btnAuth);
            }
        }
    }

    /**
     * 处理模板的只读权限
     *
     * @param templateId 模板ID
     */
    protected boolean dealTemplatePermission(long templateId) {
        // Returns true when the template is read-only and records that by putting
        // "templateonlyreader" = "true"; the flag is removed first, so it only reflects the latest
        // call.
        String readOnly = getPageCache().get("readOnlytemplates");
        boolean isOnlyRead = false;
        getPageCache().remove("templateonlyreader");
        if (null != readOnly) {
            List<Long> onlyRead = (List<Long>) SerializationUtils.fromJsonString(readOnly, List.class);
            if (onlyRead.contains(templateId)) {
                isOnlyRead = true;
            }
        }

        // A template not in the cached read-only list can still be read-only through the category:
        // under crossing it is read-only unless it appears in the WRITEIN map (ids [5, 7] keep
        // template 5 writable but make 9 read-only), and without crossing it is always read-only.
        if (!isOnlyRead && getPageCache().get("categoryReadOnly") != null) {
            if (isUsePermissionCross()) {//数据权限交叉
                List<Long> permissionMap = PermClassCache.getPermissionMap(getPageCache(), getFormTemplateEntity(), DataTypeEnum.WRITEIN);
                if (!permissionMap.contains(templateId)) {
                    isOnlyRead = true;
                }
            } else {
                isOnlyRead = true;
            }
        }

        if (isOnlyRead) {
            getPageCache().put("templateonlyreader", "true");
        }
        return isOnlyRead;
    }

    @Override
    protected void refrushBillList() {
        BillList billList = (BillList) getView().getControl(BILL_LIST_AP);
        // Selection is cleared so no previously selected rows survive the reload, since button
        // state depends on the selected rows.
        billList.setClearSelection(true);
        billList.setOrderBy(TemplateUtil.getListEntryOrderBy(true));
        billList.refresh();
    }

    /**
     * 全局使用权限
     */
    private boolean setButtonEnableForPerm(ListRowClickEvent evt) {
        // The return value tells the row-click listener whether the buttons ended up enabled;
        // false lets afterPermissionCross try again.
        boolean hasPerm = checkTmpAuth(evt);
        getView().setEnable(hasPerm, btnAuth);
        return hasPerm;
    }

    /**
     * 判断是否有当前模板使用权限
     */
    private boolean checkTmpAuth(ListRowClickEvent evt) {
        // Checks run in order and the first decisive one wins: an empty selection, a model manager
        // or the "cycletableview" view grants permission; a cached "categoryReadOnly" denies it; a
        // missing read-only list grants it.
        ListSelectedRowCollection rows = evt.getListSelectedRowCollection();
        if (CollectionUtils.isEmpty(rows)) {// 如果没有点击页签，则不控制
            return true;
        }
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        if (modelManager) {
            return true;
        }
        //周期表管理菜单支持删除权限
        if (Objects.equals("cycletableview", getPageCache().get("currentview"))) {
            return true;
        }
        //分类有只读权限，则所有模板只读
        if (getPageCache().get("categoryReadOnly") != null) {
            return false;
        }
        if (getPageCache().get("readOnlytemplates") == null) {
            return true;
        }
        List<Long> readOnlyTmpIds = (List<Long>)SerializationUtils.fromJsonString(
                getPageCache().get("readOnlytemplates"), List.class);
        //选中的模板中有只读模板
        if (!readOnlyTmpIds.isEmpty() && rows.stream().anyMatch(e -> readOnlyTmpIds.contains(e.getPrimaryKeyValue()))) {
            return false;
        }
        List<Map<String, String>> treeList = (List<Map<String, String>>)SerializationUtils.fromJsonString(
                getPageCache().get(TemplateConstant.TREELIST), List.class);
        // Loads only the catalog id of each selected template within the current model, then
        // groups template ids by catalog so that each catalog's ancestor chain is walked once.
        Collection<DynamicObject> templateCatelogs = BusinessDataServiceHelper.loadFromCache(
                getFormTemplateEntity(), "templatecatalog.id",
                new QFilter("model", "=", getModelId()).and(
                        new QFilter("id", "in", rows.getPrimaryKeyValues())).toArray())
                .values();
        Iterator<DynamicObject> catelogIterator = templateCatelogs.iterator();
        ArrayListMultimap<Long, Long> catalogToTemplate = ArrayListMultimap.create();
        while (catelogIterator.hasNext()) {
            DynamicObject next = catelogIterator.next();
            catalogToTemplate.put((Long) next.get("templatecatalog.id"), (Long) next.get("id"));
        }
        // The catalog entry entity's permission classes must be in the page cache before
        // findReadParentNode reads its permission maps.
        cachePermClass(getTemplateCataLogEntryEntity());
        for (Map.Entry<Long, Collection<Long>> entry : catalogToTemplate.asMap().entrySet()) {
            Long key = entry.getKey();
            Map<String, String> curTreeNode = getCurTreeNode(treeList, key.toString());
            // Catalogs not found in the cached tree are skipped and do not deny permission.
            if (curTreeNode == null) {
                continue;
            }
            //判断当前节点的所有父节点是否有只读权限
            boolean findReadNode = findReadParentNode(treeList, curTreeNode);
            if (findReadNode) {
                // All templates of the first read-only catalog found are appended to the cached
                // read-only list, so a later click on them is denied at the cached-list check; any
                // remaining catalogs are not examined.
                readOnlyTmpIds.addAll(entry.getValue());
                getPageCache().put("readOnlytemplates", SerializationUtils.toJsonString(readOnlyTmpIds));
                return false;
            }
        }
        return true;
    }

    /**
     * Linear scan that returns the first node whose "id" equals nodeId, or null when no node
     * matches.
     */
    protected Map<String, String> getCurTreeNode(List<Map<String, String>> treeList, String nodeId) {
        Iterator<Map<String, String>> iterator = treeList.iterator();
        while (iterator.hasNext()) {
            Map<String, String> next = iterator.next();
            if (next.get("id").equals(nodeId)) {
                return next;
            }
        }
        return null;
    }

    /**
     * Loads the entity's permission classes into the page cache only when none are cached yet;
     * later calls reuse them.
     */
    protected void cachePermClass(String entityName) {
        if (!PermClassCache.isExistsPermClassCache(getPageCache(), entityName)) {
            PermClassCache.cacheNewPermission(getPageCache(), entityName, Long.toString(getModelId()));
        }
    }

    /**
     * 判断当前节点的所有父节点是否有只读权限
     *
     * @param treeList
     * @param node
     * @return
     */
    protected boolean findReadParentNode(List<Map<String, String>> treeList, Map<String, String> node) {
        // Under crossing, both READ and NO catalog ids count as restricting; otherwise only READ
        // ids do.
        List<Long> readPermIds = new ArrayList<>(16);
        if (isUsePermissionCross()) {
            readPermIds = PermClassCache.getPermissionMap(getPageCache(), getTemplateCataLogEntryEntity(), DataTypeEnum.READ);
            readPermIds.addAll(PermClassCache.getPermissionMap(getPageCache(), getTemplateCataLogEntryEntity(), DataTypeEnum.NO));
        } else {
            readPermIds = PermClassCache.getPermissionMap(getPageCache(), getTemplateCataLogEntryEntity(), DataTypeEnum.READ);
        }
        // Climbs one level per recursion: each pass checks the node itself, then looks for the
        // node whose "id" equals its parent id. Example: with parent links 3 → 2 → 1 and READ
        // holding 2, node 3 is not listed, node 2 is found as its parent and is listed, so true.
        // When no parent is found, or treeList is empty, the result is false.
        for (Map<String, String> next : treeList) {
            //如果本身有读权限，则降级控制的最终效果本身有效
            if (readPermIds.contains(Long.parseLong(node.get("id")))) {
                return true;
            }
            //找父节点
            if (node.get(TemplateConstant.PARENTID).equals(next.get("id"))) {
                //如果父节点有只读权限，则返回true
                if (readPermIds.contains(Long.parseLong(next.get("id")))) {
                    return true;
                }
                //如果父节点没有只读权限，则继续向上遍历
                return findReadParentNode(treeList, next);
            }
        }
        return false;
    }

    /**
     * 目录过滤
     *
     * @param isContainNull 是否目录字段为null的过滤条件
     */
    protected QFilter getCatalogqFilter(boolean isContainNull) {
        // Returns null when no tree node has focus, and setFilter then turns that into an empty
        // list.
        String nodeid = getPageCache().get(FOCUS_NODE_ID);// 节点id
        if (getPageCache().get(FOCUS_NODE_ID) != null) {
            // A ticked treecheckbox widens the filter to every descendant catalog in the cached
            // tree list.
            boolean isallchild = Boolean.parseBoolean(getModel().getValue(TREE_CHECK_BOX).toString());
            QFilter qFilter1 = new QFilter(TEMPLATE_CATALOG, "=", LongUtil.toLong(nodeid));
            if (isContainNull) {// 目录字段为null的过滤条件
                // Catalog id 0 stands for templates without a catalog and is added only when
                // requested; setFilter passes false.
                qFilter1.or(TEMPLATE_CATALOG, "in", new Object[] {0});
            }
            if (isallchild) {// 查询所以的下层目录
                List<Map<String, String>> treeList = (List<Map<String, String>>)SerializationUtils.fromJsonString(
                        getPageCache().get(TemplateConstant.TREELIST), List.class);
                List<String> list = new ArrayList<>(16);
                queryAllChildNodeList(nodeid, treeList, list);
                if (!list.isEmpty()) {
                    qFilter1.or(TEMPLATE_CATALOG, "in", LongUtil.toLongList(list));
                }
            }
            // The combined catalog filter goes through getTemplateIdsQFilter before it is
            // returned.
            return getTemplateIdsQFilter(qFilter1);
        } else {
            return null;
        }
    }

    protected void movetemplate() {
        DynamicObject[] tempObjs = getSelectedTempDynaObjs(
                ResManager.loadKDString("请选择要移动的模板记录。", "AbstractTemplateListPlugin_0",
                        "fi-bcm-formplugin", new Object[0]));
        if (tempObjs != null) {
            String nodeid = getPageCache().get(FOCUS_NODE_ID);// 节点id
            boolean isallchild = Boolean.parseBoolean(getModel().getValue(TREE_CHECK_BOX).toString());
            if (isallchild) {// 查询所以的下层目录
                List<Map<String, String>> treeList = (List<Map<String, String>>)SerializationUtils.fromJsonString(
                        getPageCache().get(TemplateConstant.TREELIST), List.class);
                // With only one node in the cached tree, the user is asked to add a category and
                // the move form is not opened; this check runs only when treecheckbox is ticked.
                if (treeList.size() == 1) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请新增模板分类。", "AbstractTemplateListPlugin_1",
                                    "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            String modelkey = getPageCache().get("KEY_MODEL_ID");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_templatemove");
            showParameter.setCustomParam("KEY_MODEL_ID", modelkey);
            showParameter.setCustomParam("cataLogType", getCatalogtypeQFilter().recombine());
            showParameter.setCustomParam("entryentity", getEntryEntity());
            showParameter.setCustomParam("cataLogEntryentity", getTemplateCataLogEntryEntity());
            showParameter.setCustomParam("nodeid", nodeid);
            showParameter.setCustomParam("pluginName", getPluginName());
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id "bcm_templatemove" must match the case in closedCallBack, which
            // refreshes the list after the move form closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_templatemove");
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void refreshList() {
        refrushBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Items are ignored here when validator() fails, although the parent class has already
        // handled the click.
        if (!validator()) {
            return;
        }
        String key = evt.getItemKey();
        switch (key) {
            case "btn_movetemplate":// 移动模板
                movetemplate();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "bcm_templatemove":
                refrushBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The read-only list is cleared first so values from an earlier query never survive; each
        // query rebuilds the permission cache that row clicks read.
        getPageCache().remove("readOnlytemplates");
        QFilter filter = getCatalogqFilter(false);
        if (filter != null) {
            e.getQFilters().add(filter);
            // Model managers get only the catalog filter and no permission caching, in line with
            // checkTmpAuth granting them everything.
            if (!MemberPermHelper.isModelManager(getModelId())) {
                cachePermClass(getFormTemplateEntity());
                List<Long> readPermIds = new ArrayList<>(16);
                List<Long> noPermIds = new ArrayList<>(16);
                if (isUsePermissionCross()) {
                    readPermIds = PermClassCache.getPermissionMap(getPageCache(), getFormTemplateEntity(), DataTypeEnum.READ);
                    List<Long> templates = TemplatePermCrossUtil.getTemplatesWithOutNoPerm(getPageCache(), getModelId());
                    // Under crossing, the list is limited to the templates returned by
                    // TemplatePermCrossUtil; the "1" = 0 filter matches no row, so an empty result
                    // shows no templates.
                    QFilter qFilter = new QFilter("1", "=", 0);
                    if (!templates.isEmpty()) {
                        qFilter.clearNests();
                        qFilter = new QFilter("id", "in", templates);
                    }
                    e.getQFilters().add(qFilter);
                } else {
                    noPermIds = PermClassCache.getPermissionMap(getPageCache(), getFormTemplateEntity(), DataTypeEnum.NO);
                    readPermIds = PermClassCache.getPermissionMap(getPageCache(), getFormTemplateEntity(), DataTypeEnum.READ);
                }

                // noPermIds stays empty under crossing, so this exclusion applies only without it.
                if (CollectionUtils.isNotEmpty(noPermIds)) {
                    QFilter qFilter = new QFilter("id", "not in", noPermIds);
                    e.getQFilters().add(qFilter);
                }
                if (CollectionUtils.isNotEmpty(readPermIds)) {
                    getPageCache().put("readOnlytemplates", SerializationUtils.toJsonString(readPermIds));
                }
                if (isCategoryReadOnly != null) {
                    getPageCache().put("categoryReadOnly", isCategoryReadOnly);
                } else {
                    getPageCache().remove("categoryReadOnly");
                }
            }
            return;
        }
        // Without a focused node, id = -1 is added so that the list shows no rows.
        e.getQFilters().add(new QFilter("id", "=", -1));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!validator()) {
            return;
        }
        String key = e.getProperty().getName();
        switch (key) {
            // Ticking or unticking treecheckbox changes which catalogs getCatalogqFilter includes,
            // so the list is reloaded.
            case TREE_CHECK_BOX:
                refrushBillList();
                break;
            default:
                break;
        }
    }
}
