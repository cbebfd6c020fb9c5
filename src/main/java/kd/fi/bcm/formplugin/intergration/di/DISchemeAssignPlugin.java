/*
 * Drives a form for assigning integration schemes to organization members and for removing those
 * assignments. The user checks schemes on a catalog tree, collects members into an entry grid
 * through a modal picker, and sees the matching assignment records in a bill list. The checked
 * tree ids live in the page cache under "templeteids", next to "catalogType", "KEY_MODEL_ID" and
 * an "orgids" scheme list. The list's filter listener reads both the tree cache and the selected
 * grid rows, so each selection change ends in refreshBillList. Assigning builds every
 * scheme-by-member record, drops those already stored, and saves the rest in one transaction with
 * operation logs; unassigning deletes the selected records after a confirmation.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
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
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.util.ReportListUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Acts as the list plugin and as the tree's check listener, so checking a node directly re-filters
 * the assignment list.
 */
public class DISchemeAssignPlugin extends DIAbstractListPlugin implements IOperationLog, TreeNodeCheckListener {
    public static final String ctl_temcatalogtree="temcatalogtree";
    /**
     * Each row of this grid carries "entity" (display text), "oid" (member id), "pid" (property
     * id, blank for a plain member) and "rangevalue"; filtering and record building both rely on
     * these four fields.
     */
    public static final String ctl_selectorg="dentity";//成员
    public static final String ctl_billlistap="billlistap";
    //分配 ischemeassign
    private String getOperationSend(){return ResManager.loadKDString("分配", "ISSchemeAssignPlugin_0", "fi-bcm-formplugin");}
    /**
     * These localized labels are combined into the operation log text by writeOperationLog.
     */
    private String getOperationStstusSuccess(){return ResManager.loadKDString("成功", "ISSchemeAssignPlugin_1", "fi-bcm-formplugin");}
    private String getOperationStstusFail(){return ResManager.loadKDString("失败", "ISSchemeAssignPlugin_2", "fi-bcm-formplugin");}

    @Override
    public void initialize() {
        super.initialize();
        // Listeners are registered after the base class has initialized, because the controls are
        // looked up from the view.
        addListeners();
    }

    private void addListeners() {
        // Button clicks arrive in click(), while items on the "toolbarap" toolbar arrive in
        // itemClick().
        addClickListeners("btn_selectorg", "btn_deleteorg", "btn_unassign", "btn_details");
        addItemClickListeners("toolbarap");
        TreeView tree = this.getControl(ctl_temcatalogtree);
        tree.addTreeNodeCheckListener(this);
        EntryGrid orgeg = this.getControl(ctl_selectorg);
        // The list filter reads the grid's selected rows, so a row click has to refresh the list
        // for the new selection to take effect.
        orgeg.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);
                refreshBillList();
            }
        });

        BillList billList = this.getView().getControl(ctl_billlistap);
        // Called on each list refresh and covers four cases: nothing chosen, members only, schemes
        // only, or both. For example, with members chosen and no scheme checked, rows are still
        // limited to the current model, catalog type "2" and schemes the user may see.
        billList.addSetFilterListener(new SetFilterListener() {
            @Override
            public void setFilter(SetFilterEvent evt) {
                // 按树上选择的方案和选中的组织过滤分配列表，都未选择时不显示数据
                List<QFilter> filters = evt.getQFilters();
                QFilter filter1 = getSchemeQueryFilter("scheme");
                QFilter filter2 = getOrgQueryFilter(ctl_selectorg, "oid", "entity");
                if (filter1 == null && filter2 == null) {
                    // The condition 1 != 1 never holds, so the list stays empty until something is
                    // chosen.
                    filters.add(new QFilter("1", "!=", 1));
                } else if (filter1 == null) {
                    filters.add(new QFilter("scheme.model", "=", getModelId()));
                    filters.add(new QFilter("scheme.templatecatalog.type", "=", "2"));
                    filters.add(new QFilter("scheme.id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId())));
                    filters.add(filter2);
                } else if (filter2 == null) {
                    filters.add(filter1);
                } else
                    filters.add(filter1.and(filter2));
            }
        });

        //切换显示条件后，按方案、分配组织、成员排列字段展示
        billList.addCreateListColumnsListener(new CreateListColumnsListener() {
            @Override
            public void createListColumns(BeforeCreateListColumnsArgs args) {
                List<IListColumn> listCol = args.getListColumns();
                String viewid = (String) getModel().getValue("viewcombo");
                if(viewid.equals("10")){
                }
                else if (viewid.equals("20")){
                    // In view "20" the two swaps move the first column to the end: columns A,B,C
                    // become B,A,C and then B,C,A.
                    Collections.swap(listCol,0,1);
                    Collections.swap(listCol,1,2);
                }
                else{
                }
            }
        });
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        // Selected nodes include catalog nodes as well as schemes; getSchemeResultList strips the
        // catalog ids later.
        List<Map<String, Object>> select = ((TreeView) event.getSource()).getTreeState().getSelectedNodes();
        List<String> selectId =new ArrayList<>();
        select.forEach(m->{selectId.add(m.get("id").toString());});
        this.getPageCache().put("templeteids", SerializationUtils.toJsonString(selectId));
        refreshBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            // Assigns the checked schemes to the selected grid members.
            case "btn_distribute":
                actionAssign();
                break;
            case "btn_refresh":
                // Refresh clears the member grid and rebuilds the tree, which keeps only those
                // cached checks whose schemes still exist.
                getModel().deleteEntryData(ctl_selectorg);
                setSchemeData2View();
                refreshBillList();
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c =(Control)evt.getSource();
        // The key is lower-cased with a fixed locale so the case labels match under any user
        // locale.
        switch (c.getKey().toLowerCase(Locale.ENGLISH)){
            case "btn_selectorg":
                actionSelectOrg();
                break;
            case "btn_deleteorg":
                actionDeleteOrg();
                break;
            case "btn_unassign":
                actionUnAssign();
                break;
            case "btn_details":
                actionViewDetail();
                break;
            default:
                break;
        }
    }

    // 监听字段值修改事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch(key){
            case "viewcombo":
                // Changing the view refreshes the list, which rebuilds the columns through the
                // column listener.
                refreshBillList();
                break;
            case "model":
                DynamicObject newValue=(DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject oldValue=(DynamicObject) e.getChangeSet()[0].getOldValue();
                // Runs the inherited propertyChangedModelUse only when a model is chosen and its
                // id differs from the old one; clearing the model does not trigger it.
                if (newValue != null && !newValue.getPkValue().equals(oldValue==null?null:oldValue.getPkValue())) {
                    propertyChangedModelUse(Collections.emptyList());
                }
                if(newValue==null) {
                    this.getPageCache().remove("KEY_MODEL_ID");
                }else {
                    // The chosen model id is cached as a string under "KEY_MODEL_ID"; the entry is
                    // removed when the model is cleared.
                    this.getPageCache().put("KEY_MODEL_ID",newValue.getString("id"));
                }
                // Checked schemes and grid members belong to the previous model, so both are
                // dropped before the tree is rebuilt for the new one.
                this.getPageCache().remove("templeteids");
                getModel().deleteEntryData(ctl_selectorg);
                setSchemeData2View();
                refreshBillList();
                break;
            default:
                break;
        }
    }


    /**
     * 新建数据后触发该事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.refreshBillByUserSelect(Collections.emptyList(), false);
        // Catalog type "2" must be cached before setSchemeData2View, because the scheme and
        // catalog queries both filter on it.
        getPageCache().put("catalogType", "2");
        setSchemeData2View();
    }

    // 弹窗回调监听
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The current grid rows are read before the merge so selectOrgMember can skip members that
        // are already listed.
        DynamicObjectCollection olddoc=this.getModel().getEntryEntity(ctl_selectorg);
        switch(actionId){
            case "ccb_selectmember":
                // Only returned data is merged; when the picker returns nothing, the grid is left
                // unchanged.
                if(e.getReturnData()!=null){
                    DynamicObjectCollection newdoc=(DynamicObjectCollection) e.getReturnData();
                    selectOrgMember(olddoc,newdoc);
                    refreshBillList();
                }
                break;
            default:
                break;
        }
    }

    // confirm确认框回调
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId){
            case "delete_confirm":
                // Deletes the selected assignment records once the user confirms in the dialog
                // opened by actionUnAssign.
                if(e.getResult().equals(MessageBoxResult.Yes)) {
                    BillList billList = this.getControl(ctl_billlistap);
                    ListSelectedRowCollection rows =billList.getSelectedRows();
                    Object[] ids = rows.getPrimaryKeyValues();
                    QFilter qfilter = new QFilter("id","in",ids);
                    // Scheme numbers are read before the delete, because the records can no longer
                    // be loaded afterwards.
                    String schemeNumbers = getSchemeNumbers(qfilter);
                    try (TXHandle tx = TX.required()){
                        try {
                            BusinessDataWriter.delete("bcm_isschemeassignentity", new QFilter[]{qfilter});
                            writeLog(ResManager.loadKDString("删除","RptAdjustdListPlugin_53", "fi-bcm-formplugin"), String.format(ResManager.loadKDString("%s反分配成功。", "ISSchemeAssignPlugin_15", "fi-bcm-formplugin"),schemeNumbers));
                        } catch (Exception exc) {
                            // Any failure in the delete or in the log write rolls back the
                            // transaction and is rethrown as a business exception, so the list
                            // refresh and the notice are skipped.
                            tx.markRollback();
                            throw new KDBizException(exc.toString());
                        }
                    }
                    refreshBillList();
                    getView().showSuccessNotification(ResManager.loadKDString("反分配成功。", "ISSchemeAssignPlugin_3", "fi-bcm-formplugin"));
                }
                break;
        }
    }

    /**
     * Builds a semicolon-terminated list of the scheme numbers on the matching assignment records,
     * for example "S01;S02;".
     */
    private String getSchemeNumbers(QFilter qfilter) {
        StringBuilder sb=new StringBuilder();
        Map<Object, DynamicObject> schemesMap = BusinessDataServiceHelper.loadFromCache("bcm_isschemeassignentity", new QFilter[] { qfilter });
        for(DynamicObject dynamicobject : schemesMap.values())
        {
            sb.append( dynamicobject.getDynamicObject("scheme").getString("number")).append(";");
        }
        return sb.toString();
    }

    /**
     * Rebuilds the tree from the model's catalogs and permitted schemes under root "0", then
     * restores the checks from the cache. Only scheme ids that still exist are checked and written
     * back, so catalog ids and stale ids drop out: a cache of ["c1","s5","s9"] with s9 gone
     * becomes ["s5"]. When nothing matches, the cache entry is removed.
     */
    private void setSchemeData2View(){
        DynamicObjectCollection temlist= getSchemeColls();
        TreeNode rootview = ReportListUtil.getTemplateTree(mergeSchemeCatalogList(), temlist, new ArrayList(), "0", new TreeNode());
        if(CollectionUtils.isEmpty(rootview.getChildren()))
            rootview.addChild(new TreeNode("0","1", ResManager.loadKDString("方案分类", "DISchemeAssignPlugin_1", "fi-bcm-formplugin")));
        TreeView tree = this.getControl(ctl_temcatalogtree);
        tree.deleteAllNodes();
        BCMTreeUtils.spreadAllNode(rootview);
        String cache= getPageCache().get("templeteids");
        List<String> rows=(StringUtils.isNotEmpty(cache))?(List<String>) SerializationUtils.fromJsonString(cache,List.class):Collections.emptyList();
        List<TreeNode> selNodes = new ArrayList<>();
        for (DynamicObject dd : temlist) {
            if (null != rows && rows.contains(dd.getString("id"))) {
                TreeNode node = rootview.getTreeNode(dd.getString("id"), 10);
                selNodes.add(node);
            }
        }

        tree.addNode(rootview);
        // When nothing matched, the cache is cleared.
        if(selNodes.size()>0) {
            tree.checkNodes(selNodes);
            this.getPageCache().put("templeteids", SerializationUtils.toJsonString(
                    selNodes.stream().map(selNode -> selNode.getId()).collect(Collectors.toList())));
        } else {
            this.getPageCache().remove("templeteids");
        }
    }

    /**
     * Returns the model's schemes of the cached catalog type, leaving out those the current user
     * has no permission for.
     */
    private DynamicObjectCollection getSchemeColls() {
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter typeFilter = new QFilter("templatecatalog.type", "=", getPageCache().get("catalogType"));
        QFilter idPermFilter =new QFilter("id","not in",DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));
        QFilter[] filters = new QFilter[] { modelFilter, typeFilter,idPermFilter};
        String selectFields = "id, name, number,templatecatalog,versionnumber";

        DynamicObjectCollection result = new DynamicObjectCollection();
        //查询出方案来
        DynamicObjectCollection schemeEntityNew = QueryServiceHelper.query("bcm_isscheme", selectFields, filters);
        result.addAll(schemeEntityNew);
        return result;
    }

    /**
     * Converts catalog rows into id/name/parentid maps, the input that getTemplateTree uses to
     * nest the tree.
     */
    private List<Map<String, String>> mergeSchemeCatalogList() {
        DynamicObjectCollection doc=getSchemecatalogList();
        List<Map<String, String>> clist=new ArrayList();
        for(DynamicObject dd:doc){
            Map<String, String> map=new HashMap();
            map.put("id", dd.getString("id"));
            map.put("name", dd.getString("name"));
            map.put("parentid", dd.getString("parent"));
            clist.add(map);
        }
        return clist;
    }

    private DynamicObjectCollection getSchemecatalogList() {
        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter typeFilter = new QFilter("type", "=", getPageCache().get("catalogType"));
        QFilter[] filters = new QFilter[] { modelFilter, typeFilter};
        String selectFields = "id,parent,name";
        // Catalogs are ordered by long number.
        String orderBys="longnumber";
        return QueryServiceHelper.query("bcm_schemecatalog", selectFields, filters,orderBys);
    }
    private void refreshBillList() {
        BillList billlist =this.getControl(ctl_billlistap);
        billlist.refresh();
        // Clearing the selection after the refresh keeps unassign and details from acting on rows
        // that belonged to the old filter.
        billlist.clearSelection();
    }

//根据树上选择的方案构建方案分配列表的过滤条件
    private QFilter getSchemeQueryFilter(String columnname) {
        List<String> rows=getSchemeResultList();
        QFilter filter = null;
        if(rows.size()>0){
            filter = new QFilter(columnname,"in", LongUtil.toLongList(rows));
        }
        return filter;
    }

    //获取树上选择的方案，其不包含方案组
    private List<String> getSchemeResultList() {
        String cache=getPageCache().get("templeteids");
        List<String> tids=(StringUtils.isNotEmpty(cache))?(List<String>) SerializationUtils.fromJsonString(cache,List.class):(new ArrayList<>());
        DynamicObjectCollection doc=getSchemecatalogList();
        List<String> clist=new LinkedList();
        for(DynamicObject dd:doc) {
            clist.add(dd.getString("id"));
        }
        tids.removeAll(clist);
        return tids;
    }

    @Override
    public String getBizEntityNumber() {
        // Logs are tagged with the name of this form's data entity.
        return getModel().getDataEntityType().getName();
    }
    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }
    @Override
    public void writeLog(String opName, String opDescriotion) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // Each log entry carries the current model id as well as the entity number.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, getModelId(), getBizEntityNumber());
        logService.addLog(logInfo);
    }
    @Override
    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        // Text takes the form "number name,opresult", for example "S01 Plan,AssignSuccess".
        this.writeLog(opName, objNumber + " " + objName + "," + opName
                + result);
    }
    @Override
    public void writeOperationLog(String opName, String result) {
        this.writeLog(opName, opName + result);
    }

    /**
     * Selected rows with a blank pid are plain members, matched on the given column; rows with a
     * pid are property values, matched on "propertyvalue". The two sets are OR-ed: rows {oid 11,
     * pid ""} and {oid 22, pid "5"} give entity in (11) OR propertyvalue in (22). Returns null
     * when no row is selected.
     */
    private QFilter getOrgQueryFilter(String entityid, String idname, String columnname) {
        List<DynamicObject> orglist = getOrgSelectedAndResultList(entityid);
        List<Long> mrows = new LinkedList<Long>();
        List<Long> lrows = new LinkedList<Long>();
        for (DynamicObject org : orglist) {
            if (StringUtils.isEmpty(org.getString("pid").trim()))
                mrows.add(org.getLong(idname));
            else
                lrows.add(org.getLong(idname));
        }
        QFilter filter = null;
        if (mrows.size() > 0) {
            filter = new QFilter(columnname, "in", mrows.toArray());
        }
        if (lrows.size() > 0) {
            QFilter filter2 = new QFilter("propertyvalue", "in", lrows.toArray());
            filter = filter == null ? filter2 : filter.or(filter2);
        }
        return filter;
    }

    private List<DynamicObject> getOrgSelectedAndResultList(String entityid) {
        EntryGrid eg = this.getControl(entityid);
        // Only selected rows count, and rows that the model cannot resolve are skipped.
        int[] rows = eg.getEntryState().getSelectedRows();
        List<DynamicObject> list = new ArrayList<>();
        for (int row : rows) {
            DynamicObject dd = getModel().getEntryRowEntity(entityid, row);
            if (dd != null) list.add(dd);
        }
        return list;
    }

    private void actionAssign() {
        List<String> schemelist=getSchemeResultList();
        List<DynamicObject> orglist = getOrgSelectedAndResultList(ctl_selectorg);
        // Both a checked scheme and a selected member are required before anything is built.
        if(schemelist.size()<1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的方案。", "ISSchemeAssignPlugin_5", "fi-bcm-formplugin"));
            return;
        }
        if(orglist.size()<1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要分配的组织。", "ISSchemeAssignPlugin_6", "fi-bcm-formplugin"));
            return;
        }
        //移除组织缓存中的方案
        String msg = removeOrgMenberScheme(schemelist);
        //如果所有方案是不需要分配的情况
        if (schemelist.size() < 1) {
            return;
        }
        saveDistributeRecord(mergeResult(orglist, schemelist),msg);
    }

    /**
     * Opens a modal member picker for dimension "1" of the current model; its result comes back
     * through closedCallBack under "ccb_selectmember".
     */
    private void actionSelectOrg() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_mulmemberf7base_dis");
        formShowParameter.setCustomParam("dimension", "1");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId() + "");
        formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "ISSchemeAssignPlugin_7", "fi-bcm-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "ccb_selectmember");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    private void actionDeleteOrg() {
        EntryGrid eg = this.getControl(ctl_selectorg);
        int[] row = eg.getEntryState().getSelectedRows();
        if (row.length < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ISSchemeAssignPlugin_8", "fi-bcm-formplugin"));
            return;
        }
        // Deleting grid rows changes the member filter, so the list is refreshed.
        getModel().deleteEntryRows(ctl_selectorg, row);
        refreshBillList();
    }

    private void actionUnAssign() {
        BillList billlist =this.getControl(ctl_billlistap);
        ListSelectedRowCollection list=billlist.getSelectedRows();
        if(list.size()<1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要反分配记录的数据行。", "ISSchemeAssignPlugin_9", "fi-bcm-formplugin"));
            return;
        }
        // Only asks for confirmation here; the records are deleted in confirmCallBack under
        // "delete_confirm".
        this.getView().showConfirm(ResManager.loadKDString("确认是否反分配？", "ISSchemeAssignPlugin_10", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete_confirm", this));
    }

    // 未选择数据行时查看列表中全部记录的详情
    private void actionViewDetail() {
        BillList billlist =this.getControl(ctl_billlistap);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_isschemeassigndetail");
        param.setCaption(ResManager.loadKDString("方案分配详情", "ISSchemeAssignPlugin_11", "fi-bcm-formplugin"));
        Object[] ids = null;
        // With no row selected, the ids of all rows in the current list are sent to the detail
        // form as JSON, together with the model id.
        if (billlist.getSelectedRows().getPrimaryKeyValues().length < 1) {
            ids = billlist.getCurrentListAllRowCollection().getPrimaryKeyValues();
        } else
            ids = billlist.getSelectedRows().getPrimaryKeyValues();
        param.setCustomParam("ids", SerializationUtils.toJsonString(ids));
        param.setCustomParam("modelid", getModelId() + "");
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    /**
     * Adds each picked member as a new grid row unless an existing row has the same member id and
     * range ("mid1" against "oid", "filltypevalue1" against "rangevalue"). It then selects the new
     * rows together with the previously selected ones, so the list filter covers both.
     */
    private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
        IDataModel model = this.getModel();
        boolean isexist = false;
        int index = 0;
        Set<Integer> list = new HashSet(16);
        EntryGrid eg = this.getControl(ctl_selectorg);
        int[] rows = eg.getSelectRows();
        for (DynamicObject newone : newdoc) {
            isexist = false;
            for (DynamicObject oldone : olddoc) {
                if (newone.get("mid1").equals(oldone.get("oid")) && newone.get("filltypevalue1").equals(oldone.get("rangevalue"))) {
                    isexist = true;
                    break;
                }
            }
            if (isexist) {
                continue;
            }
            index = model.createNewEntryRow(ctl_selectorg);
            // Picker fields are read by position: 3 holds the display text, 5 the range, 4 the
            // member id and 6 the property id.
            model.setValue("entity", newone.get(3), index);
            model.setValue("rangevalue", newone.get(5), index);
            model.setValue("oid", newone.get(4), index);
            model.setValue("pid", newone.get(6), index);
            list.add(index);
        }
        for (int t : rows) {
            list.add(t);
        }
        // When nothing was added and nothing was selected, the grid selection stays as it is.
        if (list.size() == 0) return;
        rows = new int[list.size()];
        index = 0;
        for (Integer row : list) {
            rows[index++] = row;
        }
        // The row that comes first in the set's iteration order becomes the focused row.
        eg.selectRows(rows, rows[0]);
    }

    /**
     * Removes from the caller's list any scheme id held in the "orgids" cache. It returns a notice
     * naming the model's entity dimension when something was removed, otherwise "".
     */
    private String removeOrgMenberScheme(List<String> tlist) {
        String oo = getPageCache().get("orgids");
        if (!StringUtils.isEmpty(oo)) {
            List<String> temids = (List<String>) SerializationUtils.fromJsonString(oo, List.class);
            if (tlist.removeAll(temids)) {
                return String.format(ResManager.loadKDString("已跳过组织维度名称（%s）在视点维的报表方案。", "ISSchemeAssignPlugin_12", "fi-bcm-formplugin"), getEntityName().getString("name"));
            }
        }
        return "";
    }

    private DynamicObject getEntityName() {
        QFilter filter1 = new QFilter("model", "=", getModelId());
        QFilter filter2 = new QFilter("number", "=", DimTypesEnum.ENTITY.getNumber());
        QFilter[] filters = new QFilter[]{filter1, filter2};
        // Reads the display name of the entity dimension in the current model.
        return QueryServiceHelper.queryOne("bcm_dimension", "name", filters);
    }

    /**
     * Builds one unsaved record per scheme and member pair, so 2 schemes and 3 members give 6
     * records. A member with a blank pid fills "entity"; otherwise "property" takes the pid and
     * "propertyvalue" takes the oid.
     */
    private List<DynamicObject> mergeResult(List<DynamicObject> orglist, List<String> schemelist) {
        List<DynamicObject> dlist = new ArrayList<>();
        DynamicObject distribute = null;
        for (String scheme : schemelist) {
            for (DynamicObject org : orglist) {
                distribute = BusinessDataServiceHelper.newDynamicObject("bcm_isschemeassignentity");
                if (StringUtils.isEmpty(org.getString("pid").trim())) {
                    distribute.set("entity", org.get("oid"));
                } else {
                    distribute.set("property", org.get("pid"));
                    distribute.set("propertyvalue", org.get("oid"));
                }
                distribute.set("range", org.get("rangevalue"));
                distribute.set("scheme", scheme);
                distribute.set("model", getModelId());
                distribute.set("textname", org.get("entity"));
                dlist.add(distribute);
            }
        }
        return dlist;
    }

    private void saveDistributeRecord(List<DynamicObject> dlist,String msg) {
        Long modelid = getModelId();
        QFilter filter = new QFilter("model", "=", modelid);
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id,entity,scheme,range,propertyvalue ";
        // Loads every existing assignment of the model so duplicates can be dropped before saving.
        DynamicObjectCollection oldoc = QueryServiceHelper.query("bcm_isschemeassignentity", selectFields, filters);
        int index = 0;
        // Each existing record removes at most one new record, the first one with the same scheme
        // and range and the same entity, or property value when no entity is set.
        for (DynamicObject tem : oldoc) {
            index = 0;
            for (DynamicObject dd : dlist) {
                Object entityid = dd.get("entity");
                String cloname = (ObjectUtils.isEmpty(entityid)) ? "propertyvalue" : "entity";
                if (tem.getLong("scheme") == dd.getLong("scheme") && tem.get("range").equals(dd.get("range")) && tem.getLong(cloname) == dd.getLong(cloname)) {
                    dlist.remove(index);
                    break;
                }
                index++;
            }
        }
        // When all records already exist, nothing is saved and no notice is shown.
        if (dlist.size() < 1) {
            return;
        }
        // The scheme list is rebuilt from the tree cache and filtered again in the same way; each
        // scheme in it gets one log entry.
        List<String> schemelist = getSchemeResultList();
        removeOrgMenberScheme(schemelist);
        //查询方案用于记录操作日志
        QFilter qcf = new QFilter("id", "in", LongUtil.toLongList(schemelist));
        DynamicObjectCollection data = QueryServiceHelper.query("bcm_isscheme", "name,number", new QFilter[]{qcf});
        try (TXHandle tx = TX.required()) {
            try {
                DynamicObject[] newdoc = dlist.toArray(new DynamicObject[dlist.size()]);
                Object[] oo = SaveServiceHelper.save(newdoc);
                // Success logs and the success notice are written only when the save returns at
                // least one id.
                if (oo.length > 0) {
                    for (int i = 0; i < data.size(); i++) {
                        writeOperationLog(getOperationSend(), data.get(i).getString("number"), data.get(i).getString("name"), getOperationStstusSuccess());
                    }
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("分配成功。%s", "ISSchemeAssignPlugin_14", "fi-bcm-formplugin"), msg));
                }
            } catch (Exception e) {
                // 失败方案日志
                for (int i = 0; i < data.size(); i++) {
                    // Failure logs are written for each scheme before the transaction is rolled
                    // back and the error is rethrown.
                    writeOperationLog(getOperationSend(), data.get(i).getString("number"), data.get(i).getString("name"), getOperationStstusFail());
                }
                tx.markRollback();
                throw new KDBizException(e.toString());
            }
        }
        // The list is refreshed after the transaction closes so the saved records show up.
        refreshBillList();
    }
}
