/*
 * Lets a user assign investment elimination templates to organization members, and remove those
 * assignments, through a form that has a template catalog tree, an organization entry grid and a
 * list of assignment records. afterCreateNewData must run first: it copies the model, scenario and
 * focus-node ids into the page cache, and getModelId, getSceneId and the list filter read them
 * from there. On each refresh, the list filter listener rebuilds its query from the checked tree
 * nodes and the selected grid rows. It falls back to the template ids cached under TEMPLATEIDS
 * when nothing is checked. Assigning writes one record set for the chosen templates and
 * organizations; unassigning deletes the selected records after a confirmation.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.invest.InvElimTemplateService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.constant.invest.invtemplate.InvDistributeConstant;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * The entity numbers for the record list, the template query and the detail form come from the
 * public getter methods at the end of the class.
 */
public class InvElimDistributePlugin extends AbstractFormPlugin{
    public static final String CTL_ENTITY = "dentity";
    public static final String CTL_MODEL = "model";
    public static final String RANGEVALUE = "rangevalue";
    /**
     * Page-cache key that holds a JSON list of checked template tree node ids; it is written by
     * treeNodeCheck, setTemplateDate2View and getTemSelectedAndResultList.
     */
    public static final String TEMPLATEIDS = "templeteids";
    public static final String CTL_CATALOGTREE = "temcatalogtree";
    public static final String CTL_BILLLISTAP = "billlistap";
    private static final String CACHE_ROOT = "cache_root";
    /**
     * Custom parameter key set to TRUE when the organization member selector is opened.
     */
    public static final String RANGE_10_110 = "setRange10_110";

    @Override
    public void initialize() {
        super.initialize();
        // The list's bill form id is set during initialize, before any data is bound to the list.
        BillList billList = this.getView().getControl(CTL_BILLLISTAP);
        billList.setBillFormId(this.getBillForm());
        addListeners();
    }


    /**
     * 增加事件监听
     */
    @SuppressWarnings("unchecked")
    private void addListeners() {
        this.addClickListeners("btn_selectentity", "btn_deleteentity", "btn_unassign", "btn_detail");
        this.addItemClickListeners("toolbarap");
        TreeView tree = (TreeView) this.getControl(CTL_CATALOGTREE);
        // Each check change re-caches the selection and refreshes the list.
        tree.addTreeNodeCheckListener(this::treeNodeCheck);
        EntryGrid orgEntry = (EntryGrid) this.getControl(CTL_ENTITY);

        // Clicking a grid row changes the selection, so the list is refreshed and its filter is
        // rebuilt from the new selection.
        orgEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                refreshBillList();
            }
        });
        BillList billList = this.getView().getControl(CTL_BILLLISTAP);

        // Runs on every list refresh. The template filter and the organization filter are each
        // null when nothing is selected for them. If both are null, the impossible condition 1 !=
        // 1 yields an empty list. If only one exists, it is used alone. If both exist, they are
        // combined with AND. The catalog-prefix filter is added in every case.
        billList.addSetFilterListener(evt -> {

            List<QFilter> filters = evt.getQFilters();
            QFilter filter1 = getTemQueryFilter(CTL_CATALOGTREE, "template");
            QFilter filter2 = getOrgQueryFilter(CTL_ENTITY, "oid", "entity");
            String longnumber = InvElimTemplateService.getTemplateLongNumber(this.getPageCache().get("focusnodeid"));
            // Restricts records to the subtree of the focused catalog node: if its long number is
            // "X", any template whose catalog long number starts with "X" matches.
            QFilter filter3 = new QFilter("template.templatecatalog.longnumber","like",longnumber+"%");
            if(filter1 == null && filter2 == null){
                filters.add(new QFilter("1", "!=", 1));
            } else if (filter1 == null) {
                filters.add(filter2);
            } else if(filter2 == null){
                filters.add(filter1);
            }else {
                filters.add(filter1.and(filter2));
            }
            filters.add(filter3);
        });
        billList.addCreateListColumnsListener(listener->{
            List<IListColumn> listCol = listener.getListColumns();
            String viewid = (String)this.getModel().getValue("viewcombo");
            // This condition holds only when the view combo is "20". In that case, columns 0 and 3
            // and columns 2 and 4 are swapped, so the columns [a,b,c,d,e] become [d,b,e,a,c].
            if(!viewid.equals("10") && viewid.equals("20")) {
                Collections.swap(listCol,0,3);
                Collections.swap(listCol,2,4);
            }
        });

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Lower-casing with Locale.ENGLISH keeps the key comparison independent of the server's
        // default locale.
        switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
            case "btn_selectentity":
                actionSelectOrg();
                break;
            case "btn_deleteentity":
                actionDeleteOrg();
                break;
            case "btn_unassign":
                actionUnAssign();
                break;
            case "btn_detail":
                actionViewDetail();
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_assign".equals(key)) {
            actionAssign();
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key){
            // The same two swaps are applied to the shown columns. Both swaps are their own
            // inverse, so each change of the view combo toggles between the two column orders, and
            // switching twice restores the original order.
            case ("viewcombo"):
                BillList billlist = (BillList) this.getControl(CTL_BILLLISTAP);
                List<IListColumn> listCol = billlist.getShowListColumns();
                Collections.swap(listCol,0,3);
                Collections.swap(listCol,2,4);
                billlist.refresh();
                billlist.clearSelection();
                break;
        }
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Custom parameters exist only on the show parameter, so they are copied into the page
        // cache for later event handlers to read.
        String modelid = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getPageCache().put("KEY_MODEL_ID", modelid);
        String sceneId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID");
        this.getPageCache().put("KEY_SCENARIO_ID", sceneId);
        String foucusId = (String)this.getView().getFormShowParameter().getCustomParam("focusnodeid");
        this.getPageCache().put("focusnodeid",foucusId);

        // The template tree is loaded only when a model id was passed in.
        if (!StringUtils.isEmpty(modelid)) {
            setTemplateDate2View(Long.valueOf(modelid));
        }
        setRange();
        FilterParameter fp = new FilterParameter();
        // The base filter parameter keeps the list to records of the current model. The
        // selection-driven filters are added on top of it by the listener.
        QFilter filter = new QFilter(CTL_MODEL, "=", LongUtil.toLong(modelid));
        fp.setFilter(filter);
        BillList billList = this.getControl(CTL_BILLLISTAP);
        billList.setFilterParameter(fp);
        refreshBillList();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        DynamicObjectCollection olddoc = this.getModel().getEntryEntity(CTL_ENTITY);
        // Only the organization selector's callback with returned data is handled; if the selector
        // is closed without a result, nothing changes.
        if ("ccb_selectmember".equals(actionId) && e.getReturnData() != null) {
            DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
            selectOrgMember(olddoc, newdoc);
            refreshBillList();
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Records are deleted only after the confirmation shown by actionUnAssign returns Yes.
        if ("delete_confirm".equals(callBackId) && e.getResult().equals(MessageBoxResult.Yes)) {
            BillList billlist = (BillList) this.getControl(CTL_BILLLISTAP);
            ListSelectedRowCollection listrows = billlist.getSelectedRows();
            Object[] rows = listrows.getPrimaryKeyValues();
            // The records are removed by primary key within the current model; if no keys are
            // found, nothing is deleted and no notice is shown.
            if (Objects.nonNull(rows) && rows.length != 0) {
            	InvElimTemplateService.deleteDistRecord(rows, getModelId());
                refreshBillList();
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("反分配完成。", "DistributionPlugin_19", "fi-bcm-formplugin"));
            }
        }
    }

    /**
     * 选择组织时同步组织成员
     *
     * @param oldDoc
     * @param newDoc
     */
    private void selectOrgMember(DynamicObjectCollection oldDoc, DynamicObjectCollection newDoc) {
        // Collects the indexes to select: rows added by this call plus rows that were already
        // selected.
        IDataModel model = this.getModel();
        Set<Integer> list = new HashSet<>(10);
        EntryGrid eg = (EntryGrid) this.getControl(CTL_ENTITY);
        int[] rows = eg.getSelectRows();
        for (DynamicObject newOne : newDoc) {
            boolean isexist = false;
            for (DynamicObject oldOne : oldDoc) {
                // A returned member counts as a duplicate when its mid1 equals a row's oid and its
                // filltypevalue1 equals that row's range value. Duplicates are skipped, so the
                // same member with a different range still gets a new row.
                if (newOne.get("mid1").equals(oldOne.get("oid")) && newOne.get("filltypevalue1").equals(oldOne.get(RANGEVALUE))) {
                    isexist = true;
                    break;
                }
            }
            if (!isexist) {
                int index = model.createNewEntryRow(CTL_ENTITY);
                // Fields of the returned row are read by position: index 3 is the entity, 5 the
                // range value, 4 the member id and 6 the parent id.
                model.setValue("entity", newOne.get(3), index);
                model.setValue(RANGEVALUE, newOne.get(5), index);
                model.setValue("oid", newOne.get(4), index);
                model.setValue("pid", newOne.get(6), index);
                list.add(index);
            }
        }

        for (int t : rows) {
            list.add(t);
        }
        // If no row was added and none was selected, the grid selection is left unchanged.
        if (list.isEmpty()) {
            return;
        } else {
            rows = new int[list.size()];

        }
        int index = 0;
        for (Integer row : list) {
            rows[index++] = row;
        }
        // The focused row is the first index the set yields.
        eg.selectRows(rows, rows[0]);
    }

    private void refreshBillList() {
        BillList billlist = (BillList) this.getControl(CTL_BILLLISTAP);
        billlist.refresh();
        billlist.clearSelection();
    }

    /**
     * 根据'模板树'的选择，获取过滤条件，过滤清单记录
     *
     * @param entityId
     * @param columnName
     * @return
     */
    private QFilter getTemQueryFilter(String entityId, String columnName) {
        // A null result tells the list filter listener that the tree adds no restriction.
        List<String> rows = getTemSelectedAndResultList(entityId);
        QFilter filter = null;
        if (!rows.isEmpty()) {
            filter = new QFilter(columnName, "in", LongUtil.toLongList(rows));
        }
        return filter;
    }

    private List<String> getTemSelectedAndResultList(String entityId) {
        TreeView tree = (TreeView) this.getControl(entityId);
        List<String> tids = tree.getTreeState().getSelectedNodeId();
        // When no node is checked, the ids cached earlier are used, so a preset or earlier check
        // still applies. A non-empty selection replaces the cache.
        if (tids.isEmpty()) {
            String cache = this.getPageCache().get(TEMPLATEIDS);
            tids = StringUtils.isNotEmpty(cache) ? (List<String>) SerializationUtils.fromJsonString(cache, List.class) : new ArrayList<>(10);
        } else {
            this.getPageCache().put(TEMPLATEIDS, SerializationUtils.toJsonString(tids));
        }
        DynamicObjectCollection doc =  InvElimTemplateService.getTemplatecatalogList(getModelId());
        List<String> clist = new LinkedList<>();
        for (DynamicObject dd : doc){
            clist.add(dd.getString("id"));
        }
        // The tree holds both catalog nodes and template nodes. Removing every catalog id of the
        // model leaves only template ids. For example, if nodes {c1, t7} are checked and c1 is a
        // catalog, [t7] is returned.
        tids.removeAll(clist);
        return tids;
    }

    /**
     * 根据'组织表'的选择，获取过滤条件，过滤清单记录
     *
     * @param entityId
     * @param idName
     * @param columnName
     * @return
     */
    private QFilter getOrgQueryFilter(String entityId, String idName, String columnName) {
        List<DynamicObject> orglist = getOrgSelectedAndResultList(entityId);
        Set<Long> orgids = orglist.stream().map(e->e.getLong("oid")).collect(Collectors.toSet());
        // 基础成员和基准成员的对应关系
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        qf.add("id", "in", orgids);
        Map<Long, Long> idMap = new HashMap<>(orgids.size());
        // copyfrom.id is 0 for a base member, so each id maps either to itself or to the member it
        // was copied from.
        QueryServiceHelper.query("bcm_entitymembertree", "id, copyfrom.id", qf.toArray()).forEach(e -> {
            long baseId = e.getLong("copyfrom.id");// 结果为0， 则id为基础成员。
            Long id = (Long) e.getLong("id");
            if (baseId != 0) {
                idMap.put(id, baseId);
            } else {
                idMap.put(id, id);
            }
        });

        List<Long> mrows = new LinkedList<>();// 选中行中的基准成员list，最后转换成对应的基本成员id， 主体维度基础成员id清单）
        List<Long> lrows = new LinkedList<>();// 选中行中的基础成员list ，（主体维度--辅助维度基础成员id清单）
        // Rows without a parent id filter on the base member in the entity column. For example, a
        // row with oid 101 copied from 100 gives entity in (100). Rows with a parent id filter
        // their own oid in the propertyvalue column. When both kinds are present, the two
        // conditions are joined with OR. The result is null when no row is selected.
        for (DynamicObject org : orglist) {
            if (StringUtils.isEmpty(org.getString("pid").trim())) {
                mrows.add(idMap.get(Long.valueOf(org.get(idName).toString())));// 转成基础成员
            } else {
                lrows.add(org.getLong(idName));
            }
        }
        QFilter filter = null;
        if (!mrows.isEmpty()) {
            filter = new QFilter(columnName, "in", mrows.toArray());
        }
        if (!lrows.isEmpty()) {
            QFilter filter2 = new QFilter("propertyvalue", "in", lrows.toArray());
            filter = filter == null ? filter2 : filter.or(filter2);
        }
        return filter;
    }

    /**
     * 获取'维度成员表'所有选中的行
     *
     * @param entityId
     * @return
     */
    private List<DynamicObject> getOrgSelectedAndResultList(String entityId) {
        EntryGrid eg = (EntryGrid) this.getControl(entityId);
        // Uses the grid's entry state selection and skips any index that has no row entity.
        int[] rows = eg.getEntryState().getSelectedRows();
        List<DynamicObject> list = new ArrayList<>(10);
        for (int row : rows) {
            DynamicObject dd = this.getModel().getEntryRowEntity(entityId, row);
            if (dd != null) {
                list.add(dd);
            }
        }
        return list;
    }

    private void actionSelectOrg() {
        FormShowParameter formShowParameter = new FormShowParameter();
        // Opens the organization member selector as a modal form. Its result comes back through
        // closedCallBack under the action id ccb_selectmember.
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCustomParam("isFilterRateScheme", Boolean.TRUE);
        formShowParameter.setCustomParam(RANGE_10_110, Boolean.TRUE);
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "DistributionPlugin_15", "fi-bcm-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "ccb_selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * 删除组织
     */
    private void actionDeleteOrg() {
        EntryGrid eg = (EntryGrid) this.getControl(CTL_ENTITY);
        int[] row = eg.getEntryState().getSelectedRows();
        // At least one grid row must be selected. After the deletion, the list is refreshed so
        // that the removed rows no longer take part in its filter.
        if (row.length < 1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择操作数据行。", "DistributionPlugin_16", "fi-bcm-formplugin"));
            return;
        }
        this.getModel().deleteEntryRows(CTL_ENTITY, row);
        this.refreshBillList();
    }

    /**
     * 删除记录，完成反分配
     */
    private void actionUnAssign() {
        BillList billlist= this.getControl(CTL_BILLLISTAP);
        ListSelectedRowCollection list = billlist.getSelectedRows();
        if (list.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要反分配记录的数据行。", "DistributionPlugin_8", "fi-bcm-formplugin"));
            return;
        } else {
                   // Only asks for confirmation here; the records are deleted in confirmCallBack
                   // under the callback id delete_confirm.
                   this.getView().showConfirm(
                            ResManager.loadKDString("确认是否反分配？", "DistributionPlugin_9", "fi-bcm-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_confirm", this));
               }
    }

    /**
     * 批量分配
     */
    private void actionAssign() {
        // The template ids use the same cached fallback as the list filter, so templates preset
        // from the caller count as selected.
        List<String> tplList = getTemSelectedAndResultList(CTL_CATALOGTREE);
        List<DynamicObject> orgList = getOrgSelectedAndResultList(CTL_ENTITY);
        if (tplList.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要分配的模板。", "DistributionPlugin_10", "fi-bcm-formplugin"));
            return;
        }
        if (orgList.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要分配的组织。", "DistributionPlugin_11", "fi-bcm-formplugin"));
            return;
        }

        // Removes in place any template id listed in the "orgids" cache before the records are
        // saved.
        removeOrgMemberTemplate(tplList);
        List<Long> tplIds = LongUtil.toLongList(tplList);
        // Saves distribution records for the selected organization rows and the remaining template
        // ids in the current model.
        InvElimTemplateService.saveDistributeRecord(orgList,tplIds,getModelId());
        refreshBillList();
        this.getView().showSuccessNotification(
                ResManager.loadKDString("分配成功。", "DistributionPlugin_14", "fi-bcm-formplugin"));
    }


    /**
     * 在视点界面，过滤组织维度数据。
     *
     * @param tplList
     */
    private String removeOrgMemberTemplate(List<String> tplList) {
        // Reads the JSON id list cached under "orgids". If any of those ids was removed from
        // tplList, a message naming the Entity dimension is returned; otherwise the result is
        // empty.
        String orgIds = this.getPageCache().get("orgids");
        if (StringUtils.isNotEmpty(orgIds)) {
            List<String> tplIds = (List<String>) SerializationUtils.fromJsonString(orgIds, List.class);
            if (tplList.removeAll(tplIds)) {
                return String.format(ResManager.loadKDString("已跳过组织维度名称（%s）在视点维的报表模板", "DistributionPlugin_12", "fi-bcm-formplugin"), getEntityByNumber().getString("name"));
            }
        }
        return "";
    }


    private DynamicObject getEntityByNumber() {
        // Looks up the model's dimension whose number is "Entity" and returns only its name
        // column.
        QFilter filter1 = new QFilter("model", "=", this.getModelId());
        QFilter filter2 = new QFilter("number", "=", "Entity");
        QFilter[] filters = new QFilter[]{filter1, filter2};
        return QueryServiceHelper.queryOne("bcm_dimension", "name", filters);
    }

    /**
     * 查看模板分配详情
     */
    private void actionViewDetail() {
        BillList billlist = (BillList) this.getControl(CTL_BILLLISTAP);
        FormShowParameter param = new FormShowParameter();
        param.setFormId(this.getTemplateAssignDetailEntityName());
        param.setCaption(ResManager.loadKDString("模板分配详情", "DistributionPlugin_7", "fi-bcm-formplugin"));
        Object[] ids ;
        // With no list row selected, the ids of all rows in the current list collection are
        // passed; otherwise only the selected ids are passed. They travel as JSON together with
        // the cached model id.
        if (billlist.getSelectedRows().getPrimaryKeyValues().length < 1) {
            ids = billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
        } else {
            ids = billlist.getSelectedRows().getPrimaryKeyValues();
        }
        param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
        param.setCustomParam("modelid", this.getPageCache().get("KEY_MODEL_ID"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    /**
     * 加载模板目录数据
     *
     * @param modelId
     */
    private void setTemplateDate2View(Long modelId) {
        DynamicObjectCollection tplList = getTemplateColl(modelId);
        DynamicObject[] dynamicObjects = new DynamicObject[0];
        dynamicObjects =  tplList.toArray(dynamicObjects);
        // The service builds the catalog/template tree under a root with id "0", and every node is
        // then expanded.
        TreeNode rootview = InvElimTemplateService.getTemplateTree(getModelId(),dynamicObjects,new ArrayList<>(10),"0" , new TreeNode());
        TreeView tree = (TreeView) this.getControl(CTL_CATALOGTREE);
        BCMTreeUtils.spreadAllNode(rootview);
        // The "rows" custom parameter holds template numbers; the tree nodes of the matching
        // templates are checked up front.
        List<String> rows = (List<String>) this.getView().getFormShowParameter().getCustomParam("rows");
        List<String> orgIds = new ArrayList<>(10);
        List<TreeNode> selNodes = new ArrayList<>(10);

        for (DynamicObject dd : dynamicObjects) {
            if (rows != null && rows.contains(dd.getString("number"))) {
                TreeNode node = rootview.getTreeNode(dd.getString("id"),10);
                selNodes.add(node);
                continue;
            }
        }
        tree.addNode(rootview);
        if (!selNodes.isEmpty()) {
            tree.checkNodes(selNodes);
            // Caching the prechecked ids lets getTemSelectedAndResultList and the first list
            // refresh use them before the user checks anything.
            this.getPageCache().put(TEMPLATEIDS,
                    SerializationUtils.toJsonString(selNodes.stream().map(selNode -> selNode.getId()).collect(Collectors.toList())));
        }
        this.getPageCache().put("orgids", SerializationUtils.toJsonString(orgIds));

    }

    private DynamicObjectCollection getTemplateColl(Long modelId) {
        QFilter filter = new QFilter(CTL_MODEL, "=", modelId);
        // The optional "tpks" parameter narrows the query to the given template ids.
        Object pks = this.getView().getFormShowParameter().getCustomParam("tpks");
        Long scene =  getSceneId();
        if (pks != null) {
            filter.and("id", "in", pks);
        }
        // A non-zero scenario further narrows the query to templates that apply to that scenario.
        if(scene != 0){
            filter.and("id", "in" ,CheckUtil.getApplySceneTmpls(getModelId(), scene,"bcm_invelimtemplate"));
        }

        boolean modelManager = MemberPermHelper.isModelManager(modelId);
        // The default condition 1 = 1 passes every row. For a user who is not a model manager, ids
        // listed under key "1" of the permission map are excluded instead.
        QFilter fpermfilter = new QFilter("1", "=", 1);
        if (!modelManager) {
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_papertemplate", String.valueOf(getModelId()),
                    String.valueOf(RequestContext.get().getUserId()));
            List<Long> noPermIds = map.get("1");
            if (!CollectionUtils.isEmpty(noPermIds)) {
                fpermfilter = new QFilter("id", "not in", noPermIds);
            }
        }
        QFilter[] filters = new QFilter[]{filter, fpermfilter};
        // The query returns id, name, number, catalog and catalog long number, which are the
        // fields the tree builder and the "rows" matching read.
        String selectFields = "id, name, number,templatecatalog,templatecatalog.longnumber";
        return QueryServiceHelper.query(getTemplateEntityName(), selectFields, filters);
    }

    private void setRange() {
        try {
            // Fills the range combo with one item per MemRangeComboEnum value, using the enum's
            // name as the label and its code as the value. Any exception, including a failed
            // clone, is rethrown as a KDBizException that carries its stack text.
            ComboEdit rangeEntity = (ComboEdit) this.getControl(RANGEVALUE).clone();
            List<ComboItem> items = new ArrayList<>(6);
            InvDistributeConstant.MemRangeComboEnum[] comboEnums = InvDistributeConstant.MemRangeComboEnum.values();
            for (InvDistributeConstant.MemRangeComboEnum comboEnum : comboEnums) {
                items.add(new ComboItem(new LocaleString(comboEnum.getName()), String.valueOf(comboEnum.getCode())));
            }
            rangeEntity.setComboItems(items);
        } catch (Exception e) {
            throw new KDBizException(ThrowableHelper.toString(e));
        }
    }

    /**
     * 选择树节点后，refreshData
     *
     * @param evt
     */
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        TreeView source = (TreeView) evt.getSource();
        List<String> tids = source.getTreeState().getSelectedNodeId();
        // An empty check removes the cache, so later filters fall back to an empty list and no
        // template restriction applies.
        if (tids.isEmpty()) {
            this.getPageCache().remove(TEMPLATEIDS);
        } else {
            this.getPageCache().put(TEMPLATEIDS, SerializationUtils.toJsonString(tids));
        }

        refreshBillList();
    }

    private Long getModelId() {
        // Parses the model id that afterCreateNewData cached; the scenario id is read the same
        // way.
        return ConvertUtil.convertStrToLong(this.getPageCache().get("KEY_MODEL_ID"));
    }

    private Long getSceneId() {
        return ConvertUtil.convertStrToLong(this.getPageCache().get("KEY_SCENARIO_ID"));
    }



    public String getBillForm() {
        return "bcm_invelimtplassign";
    }

    public String getTemplateCatalogEntityName() {
        return "bcm_invtemplatecatalog";
    }

    public String getTemplateEntityName() {
        return "bcm_invelimtemplatebase";
    }


    public String getTemplateAssignDetailEntityName() {
        return "bcm_templateassigndetail";
    }

    public  String getBizEntityNumber() {
        // Returns the name of the data entity type bound to this form's model.
        return this.getModel().getDataEntityType().getName();
    }

}
